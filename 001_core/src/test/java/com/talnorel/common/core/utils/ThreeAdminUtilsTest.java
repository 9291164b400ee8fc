/*
 * Pins down how ThreeAdminUtils classifies the system, security and audit admin roles. Role keys
 * such as "sys_admin" and role ids such as "three_admin_audit" are separate vocabularies, and each
 * check accepts only its own.
 */
package com.talnorel.common.core.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ThreeAdminUtilsTest
{
    @Test
    void roleKeysAndRoleIdsAreNotInterchangeable()
    {
        assertThat(ThreeAdminUtils.isThreeAdminRole("sys_admin")).isTrue();
        assertThat(ThreeAdminUtils.isThreeAdminRole("three_admin_sys")).isFalse();
        assertThat(ThreeAdminUtils.isThreeAdminRoleById("three_admin_audit")).isTrue();
        assertThat(ThreeAdminUtils.isThreeAdminRoleById("audit_admin")).isFalse();
        assertThat(ThreeAdminUtils.isSecurityAdmin("security_admin")).isTrue();
        assertThat(ThreeAdminUtils.isAuditAdmin("sys_admin")).isFalse();
    }

    @Test
    void nullIsNoAdminButAValidType()
    {
        // Every predicate answers false for null instead of throwing.
        assertThat(ThreeAdminUtils.isThreeAdminRole(null)).isFalse();
        assertThat(ThreeAdminUtils.isThreeAdminRoleById(null)).isFalse();
        assertThat(ThreeAdminUtils.isSystemAdmin(null)).isFalse();
        assertThat(ThreeAdminUtils.isAnyThreeAdmin(null)).isFalse();
        // null, meaning no admin type, counts as valid, while an unknown name like "admin" does
        // not, and a null key set resolves to no type.
        assertThat(ThreeAdminUtils.isValidThreeAdminType(null)).isTrue();
        assertThat(ThreeAdminUtils.isValidThreeAdminType("admin")).isFalse();
        assertThat(ThreeAdminUtils.getThreeAdminRoleTypeByRoleKeys(null)).isNull();
    }

    @Test
    @SuppressWarnings("deprecation")
    void priorityPicksSystemThenSecurityThenAudit()
    {
        // A user holding several admin keys gets one type by fixed priority: system, then
        // security, then audit. Set.of has no fixed iteration order, so the result must come from
        // that priority and not from whichever key is seen first.
        assertThat(ThreeAdminUtils.getThreeAdminRoleTypeByRoleKeys(Set.of("audit_admin", "security_admin", "sys_admin"))).isEqualTo("sys_admin");
        assertThat(ThreeAdminUtils.getThreeAdminRoleTypeByRoleKeys(Set.of("audit_admin", "security_admin"))).isEqualTo("security_admin");
        assertThat(ThreeAdminUtils.getThreeAdminRoleTypeByRoleKeys(Set.of("common", "audit_admin"))).isEqualTo("audit_admin");
        assertThat(ThreeAdminUtils.getThreeAdminRoleTypeByRoleKeys(Set.of("common"))).isNull();
        assertThat(ThreeAdminUtils.isSecurityAdminByRoleKeys(Set.of("security_admin"))).isTrue();
    }

}
