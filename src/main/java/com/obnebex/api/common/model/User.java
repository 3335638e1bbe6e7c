/*
 * Holds the account-level data of a user on top of UserBase: email, password, enabled flag,
 * invitation and unsubscribe dates, a free-form extra map, and sets of application authorizations,
 * external accounts and invitations. The copy constructor, which copy() uses, first lets UserBase
 * and BasePersistentModel copy their fields. It then rebuilds each non-null collection so that
 * adding or removing elements on the copy leaves the source unchanged. Strings, flags and Date
 * objects are shared by reference. Apart from setEmail lower-casing its input, every setter stores
 * exactly what it is given.
 */
package com.obnebex.api.common.model;

import com.obnebex.api.common.model.authentication.ExternalUserAccount;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class User extends UserBase {
	
	
	// Instance Fields --------------------------------------------
	private Map<String, Object> extra;

    private String accountOrigin;

    private Set<UserApplicationAuthorization> authorizedApplications;
    private String email;
    /**
     * Separate from UserBase's private enabled field: because isEnabled and setEnabled are
     * overridden below, any call through a User reads and writes this field, while the base field
     * keeps whatever UserBase's copy constructor copied into it.
     */
    private boolean enabled;


    private Set<ExternalUserAccount> externalAccounts;
    private Date inviteDate;
    private Set<Invitation> invites;
    private String password;
    private boolean resetPassword;
    /**
     * The name is used as it stands; the flag is only stored, returned and copied, with no logic
     * attached to it here.
     */
    private boolean santized;
    
    private Date unsubscribeDate;  
    
	
	//-- Constructors --
	public User() {}

	/**
	 * Null collections stay null on the copy. Each non-null set becomes a new HashSet presized to
	 * the source's size and is filled with element.copy() results. Because copy() returns Object,
	 * the casts throw ClassCastException if an element's copy() returns another type.
	 */
	public User(User user) {
        super(user);
        // Only the map itself is new: keys and values are the same objects as in the source, so
        // mutating a value object is seen through both users.
        if (user.extra != null) {
            this.extra = new HashMap<>(user.extra);
        }
		this.accountOrigin = user.accountOrigin;
        if (user.authorizedApplications != null) {
            this.authorizedApplications = new HashSet<>(user.authorizedApplications.size());
            for (UserApplicationAuthorization authorization : user.authorizedApplications) {
                this.authorizedApplications.add((UserApplicationAuthorization) authorization.copy());
            }
        }
		this.email = user.email;
		this.enabled = user.enabled;
        if (user.externalAccounts != null) {
            this.externalAccounts = new HashSet<>(user.externalAccounts.size());
            for (ExternalUserAccount eua : user.externalAccounts) {
                this.externalAccounts.add((ExternalUserAccount) eua.copy());
            }
        }
		// The Date is shared, not cloned, so calling setTime on either user's inviteDate changes
		// both.
		this.inviteDate = user.inviteDate;
        if (user.invites != null) {
            this.invites = new HashSet<>(user.invites.size());
            for (Invitation invitation : user.invites) {
                this.invites.add((Invitation) invitation.copy());
            }
        }
		this.password = user.password;
        this.resetPassword = user.resetPassword;
        this.santized = user.santized;
		this.unsubscribeDate = user.unsubscribeDate;
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
        // Lower-cases with the JVM's default locale, for example "AbC" becomes "abc", so stored
        // emails compare case-insensitively as long as they go through this setter. Null is stored
        // as null instead of throwing.
        if (email != null) {
            this.email = email.toLowerCase();
        } else {
            this.email = email;
        }
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}


	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getResetPassword() {
		return resetPassword;
	}

	public void setResetPassword(boolean resetPassword) {
		this.resetPassword = resetPassword;
	}

	/**
	 * Returns the live set, so changes made by the caller alter this user directly.
	 */
	public Set<UserApplicationAuthorization> getAuthorizedApplications() {
		return authorizedApplications;
	}

	/**
	 * Keeps the caller's set without copying; later changes made by the caller show up here.
	 */
	public void setAuthorizedApplications(
			Set<UserApplicationAuthorization> authorizedApplications) {
		this.authorizedApplications = authorizedApplications;
	}

	public Date getInviteDate() {
		return inviteDate;
	}
	
	public void setInviteDate(Date inviteDate) {
		this.inviteDate = inviteDate;
	}
	
	public Date getUnsubscribeDate() {
		return unsubscribeDate;
	}
	
	public void setUnsubscribeDate(Date unsubscribeDate) {
		this.unsubscribeDate = unsubscribeDate;
	}

    public Set<Invitation> getInvites() {
        return invites;
    }

    public void setInvites(Set<Invitation> invites) {
        this.invites = invites;
    }

    public String getAccountOrigin() {
        return accountOrigin;
    }

    public void setAccountOrigin(String accountOrigin) {
        this.accountOrigin = accountOrigin;
    }

    public Set<ExternalUserAccount> getExternalAccounts() {
        return externalAccounts;
    }

    public void setExternalAccounts(Set<ExternalUserAccount> externalAccounts) {
        this.externalAccounts = externalAccounts;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }

    public boolean isSantized() {
        return santized;
    }

    public void setSantized(boolean santized) {
        this.santized = santized;
    }

    /**
     * Returns a full User, including the fields inherited from UserBase, by way of the copy
     * constructor; callers must cast the Object result.
     */
    @Override
    public Object copy() {
        return new User(this);
    }
}
