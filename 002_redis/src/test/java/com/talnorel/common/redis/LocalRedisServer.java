/*
 * Runs a throwaway redis-server on a free local port and stops it on close. Callers connect
 * through the port field.
 */
package com.talnorel.common.redis;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * 测试用：在空闲端口上启动一个 redis-server 进程（需要 PATH 中有 redis-server），关闭时结束它
 */
class LocalRedisServer implements AutoCloseable {

    final int port;
    private final Process process;

    LocalRedisServer(Path dir, String... args) throws Exception {
        // Port 0 makes the OS choose a free port. The socket is closed at once so redis-server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of("redis-server"));
        command.addAll(List.of(args));
        // Caller arguments come first. --save with an empty value turns off RDB snapshots.
        command.addAll(List.of("--port", String.valueOf(port), "--bind", "127.0.0.1", "--dir", dir.toString(), "--save", ""));
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve(port + ".log").toFile()).start();
        // Polls up to 100 times at 50 ms intervals, about five seconds, until a TCP connect
        // succeeds. On timeout it stops the process before throwing.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        close();
        throw new IllegalStateException("redis-server did not start on port " + port);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
