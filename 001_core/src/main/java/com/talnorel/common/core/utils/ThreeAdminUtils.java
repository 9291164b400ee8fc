/*
 * Defines the three separated-duty administrator roles (system, security and audit) both by role
 * key and by role ID. It offers null-tolerant checks of a single key, an ID or a set of keys
 * against them. A process-wide AtomicBoolean records whether the feature is on. The flag starts
 * false and is shared by all threads. The type checks compare against the role keys, not the IDs,
 * so a three-admin type is expected to be sys_admin, security_admin or audit_admin.
 */
package com.talnorel.common.core.utils;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 三员管理工具类
 * 
 * 提供三员角色判断、验证等功能
 * 
 */
public class ThreeAdminUtils {
    
    /**
     * 系统管理员角色标识
     */
    public static final String SYS_ADMIN_ROLE_KEY = "sys_admin";
    
    /**
     * 安全管理员角色标识
     */
    public static final String SECURITY_ADMIN_ROLE_KEY = "security_admin";
    
    /**
     * 安全审计员角色标识
     */
    public static final String AUDIT_ADMIN_ROLE_KEY = "audit_admin";
    
    /**
     * 三员管理角色标识集合
     */
    public static final Set<String> THREE_ADMIN_ROLE_KEYS = Set.of(
        SYS_ADMIN_ROLE_KEY,
        SECURITY_ADMIN_ROLE_KEY,
        AUDIT_ADMIN_ROLE_KEY
    );
    
    /**
     * 三员管理角色 ID 前缀
     */
    public static final String THREE_ADMIN_ROLE_ID_PREFIX = "three_admin_";
    
    /**
     * 系统管理员角色 ID
     */
    public static final String SYS_ADMIN_ROLE_ID = THREE_ADMIN_ROLE_ID_PREFIX + "sys";
    
    /**
     * 安全管理员角色 ID
     */
    public static final String SECURITY_ADMIN_ROLE_ID = THREE_ADMIN_ROLE_ID_PREFIX + "security";
    
    /**
     * 安全审计员角色 ID
     */
    public static final String AUDIT_ADMIN_ROLE_ID = THREE_ADMIN_ROLE_ID_PREFIX + "audit";
    
    /**
     * 三员管理角色 ID 集合（静态常量）
     */
    public static final Set<String> THREE_ADMIN_ROLE_IDS = Set.of(
        SYS_ADMIN_ROLE_ID,
        SECURITY_ADMIN_ROLE_ID,
        AUDIT_ADMIN_ROLE_ID
    );
    
    /**
     * 三员启用状态
     */
    private static final AtomicBoolean enabled = new AtomicBoolean(false);
    
    /**
     * 判断角色标识是否为三员管理角色
     * @param roleKey 角色标识
     * @return 如果是三员管理角色返回true，否则返回false
     */
    public static boolean isThreeAdminRole(String roleKey) {
        // Null is tested first because a Set.of set throws NullPointerException from
        // contains(null).
        return roleKey != null && THREE_ADMIN_ROLE_KEYS.contains(roleKey);
    }
    
    /**
     * 判断角色ID是否为三员系统角色ID
     * @param roleId 角色ID
     * @return 如果是三员系统角色ID返回true，否则返回false
     */
    public static boolean isThreeAdminRoleById(String roleId) {
        // This matches IDs such as three_admin_sys, not keys, so sys_admin gives false here.
        return roleId != null && THREE_ADMIN_ROLE_IDS.contains(roleId);
    }
    
    /**
     * 判断是否为系统管理员
     * @param threeAdminType 三员类型
     * @return 如果是系统管理员返回true，否则返回false
     */
    public static boolean isSystemAdmin(String threeAdminType) {
        // Calling equals on the constant makes a null type return false instead of throwing.
        return SYS_ADMIN_ROLE_KEY.equals(threeAdminType);
    }
    
    /**
     * 判断是否为安全管理员
     * @param threeAdminType 三员类型
     * @return 如果是安全管理员返回true，否则返回false
     */
    public static boolean isSecurityAdmin(String threeAdminType) {
        return SECURITY_ADMIN_ROLE_KEY.equals(threeAdminType);
    }
    
    /**
     * 判断是否为安全审计员
     * @param threeAdminType 三员类型
     * @return 如果是安全审计员返回true，否则返回false
     */
    public static boolean isAuditAdmin(String threeAdminType) {
        return AUDIT_ADMIN_ROLE_KEY.equals(threeAdminType);
    }
    
    /**
     * 判断是否为三员管理用户（任意一种）
     * @param threeAdminType 三员类型
     * @return 如果是三员管理用户返回true，否则返回false
     */
    public static boolean isAnyThreeAdmin(String threeAdminType) {
        // Same test as isThreeAdminRole, applied to a user's three-admin type.
        return threeAdminType != null && THREE_ADMIN_ROLE_KEYS.contains(threeAdminType);
    }
    
    /**
     * 验证三员类型是否合法
     * @param threeAdminType 三员类型
     * @return 如果合法或为null返回true，否则返回false
     */
    public static boolean isValidThreeAdminType(String threeAdminType) {
        // Unlike isAnyThreeAdmin, null counts as valid and stands for no three-admin type. Only a
        // non-null value outside the three keys fails.
        return threeAdminType == null || THREE_ADMIN_ROLE_KEYS.contains(threeAdminType);
    }
    
    /**
     * 判断角色标识集合中是否包含系统管理员
     * @deprecated 已废弃
     */
    @Deprecated
    public static boolean isSystemAdminByRoleKeys(Set<String> roleKeys) {
        // A null set gives false instead of throwing.
        return roleKeys != null && roleKeys.contains(SYS_ADMIN_ROLE_KEY);
    }
    
    /**
     * 判断角色标识集合中是否包含安全管理员
     * @deprecated 已废弃
     */
    @Deprecated
    public static boolean isSecurityAdminByRoleKeys(Set<String> roleKeys) {
        return roleKeys != null && roleKeys.contains(SECURITY_ADMIN_ROLE_KEY);
    }
    
    /**
     * 判断角色标识集合中是否包含安全审计员
     * @deprecated 已废弃
     */
    @Deprecated
    public static boolean isAuditAdminByRoleKeys(Set<String> roleKeys) {
        return roleKeys != null && roleKeys.contains(AUDIT_ADMIN_ROLE_KEY);
    }
    
    /**
     * 根据角色标识集合获取三员类型
     * 如果包含多个三员角色，按优先级返回：系统管理员 > 安全管理员 > 安全审计员
     * @deprecated 已废弃
     */
    @Deprecated
    public static String getThreeAdminRoleTypeByRoleKeys(Set<String> roleKeys) {
        // A null or empty set returns null, the same result as a set holding no three-admin key.
        if (roleKeys == null || roleKeys.isEmpty()) {
            return null;
        }
        
        // 按优先级判断
        if (roleKeys.contains(SYS_ADMIN_ROLE_KEY)) {
            return SYS_ADMIN_ROLE_KEY;
        }
        // The order of these checks sets the precedence. Example: a set with both security_admin
        // and audit_admin returns security_admin.
        if (roleKeys.contains(SECURITY_ADMIN_ROLE_KEY)) {
            return SECURITY_ADMIN_ROLE_KEY;
        }
        if (roleKeys.contains(AUDIT_ADMIN_ROLE_KEY)) {
            return AUDIT_ADMIN_ROLE_KEY;
        }
        
        // Reached when the set holds only other keys, for example {common}.
        return null;
    }
    
    /**
     * 检查三员管理功能是否启用
     * @return 如果启用返回 true，否则返回 false
     */
    public static boolean isThreeAdminEnabled() {
        // Reads the shared flag, which stays false until setThreeAdminEnabled(true) runs.
        return enabled.get();
    }
    
    /**
     * 设置三员管理功能启用状态
     * @param value 是否启用
     */
    public static void setThreeAdminEnabled(boolean value) {
        // Because the flag is static, the change is seen by every caller in this JVM.
        enabled.set(value);
    }
}
