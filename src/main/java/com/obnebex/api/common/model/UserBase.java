/*
 * Holds the account fields shared by user models: join IP and app id, enabled flag, password-reset
 * token with its date, and a role set. It also defines two enums, UserType with integer codes and
 * a reverse lookup, and Role with bit flags and labels. The copy constructor passes to
 * BasePersistentModel first, then copies scalars by reference and the role set into a new HashSet.
 * User extends this class and overrides the enabled accessors and copy().
 */
package com.obnebex.api.common.model;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserBase extends BasePersistentModel {

    //-- Instance Fields --
    private String joinIp;
    private boolean enabled;
    private String joinAppId;
    private String resetToken;
    private Date resetTokenDate;
    private Set<Role> roles;

    public UserBase() {}

    /**
     * A null role set stays null. Otherwise the new HashSet holds the same enum constants, so
     * adding or removing roles on the copy does not touch the source.
     */
    public UserBase(UserBase user) {
        super(user);
        this.joinIp = user.joinIp;
        this.enabled = user.enabled;
        this.joinAppId = user.joinAppId;
        this.resetToken = user.resetToken;
        this.resetTokenDate = user.resetTokenDate;
        if (user.roles != null) {
            this.roles = new HashSet<>(user.roles);
        }
    }

    public String getJoinIp() {
        return joinIp;
    }

    public void setJoinIp(String joinIp) {
        this.joinIp = joinIp;
    }

    public String getJoinAppId() {
        return joinAppId;
    }

    public void setJoinAppId(String joinAppId) {
        this.joinAppId = joinAppId;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getResetToken() {
        return resetToken;
    }

    public void setResetToken(String resetToken) {
        this.resetToken = resetToken;
    }

    public Date getResetTokenDate() {
        return resetTokenDate;
    }

    public void setResetTokenDate(Date resetTokenDate) {
        this.resetTokenDate = resetTokenDate;
    }

    /**
     * Constructors of enum constants run before static fields such as map are initialized, so the
     * lookup table is filled in the static block afterwards. fromValue(1) returns GUEST, while any
     * code without a constant, such as fromValue(2), returns null.
     */
    public enum UserType {
        USER(0),
        GUEST(1);

        private static Map<Integer, UserType> map = new HashMap<>();

        private int value;
        public int getValue() { return this.value; }
        public static UserType fromValue(int value) { return map.get(value); }

        static {
            for (UserType t : UserType.values()) {
                map.put(t.value, t);
            }
        }
        private UserType(int value) {
            this.value = value;
        }
    }

    /**
     * Each flag is a distinct single bit, 0x1 and 0x2, so OR-ing both gives 0x3 with no overlap; a
     * new role needs the next unused bit, 0x4.
     */
    public enum Role {
        admin(0x1, "Administrator"),
        comprehensionAdmin(0x2, "comprehensionAdmin");

        private long flag;
        private String description;

        public long getFlag() { return flag; }
        public String getDescription() { return description; }

        private Role(long flag, String description) {
            this.flag = flag;
            this.description = description;
        }
    }

    /**
     * Copies only the UserBase and BasePersistentModel fields; User overrides this method so that
     * its own fields are kept too.
     */
    @Override
    public Object copy() {
        return new UserBase(this);
    }
}
