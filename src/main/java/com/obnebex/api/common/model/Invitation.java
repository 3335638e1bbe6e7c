/*
 * Invitation on top of BasePersistentModel with a remaining count, an expired flag, invitation
 * text, a token and an invite date, which can be duplicated through copy() and ordered by invite
 * date.
 */
package com.obnebex.api.common.model;

import java.util.Date;

public class Invitation extends BasePersistentModel implements Comparable<Invitation>{

    public final static String REGISTER_DEVELOPER = "register_developer";

    private int remainingCount;
    private boolean expired;
    private String invitation;
    private String invitationToken;
    private Date inviteDate;

    public Invitation() {
    }

    /**
     * Hands from to the base constructor, then copies each own field. inviteDate is copied as a
     * reference, so changing that Date object changes both invitations. from must not be null.
     */
    public Invitation(Invitation from) {
        super(from);
        this.remainingCount = from.remainingCount;
        this.expired = from.expired;
        this.invitation = from.invitation;
        this.invitationToken = from.invitationToken;
        this.inviteDate = from.inviteDate;
    }

    public String getInvitationToken() {
        return invitationToken;
    }

    public void setInvitationToken(String invitationToken) {
        this.invitationToken = invitationToken;
    }

    public String getInvitation() {
        return invitation;
    }

    public void setInvitation(String invitation) {
        this.invitation = invitation;
    }

    public Date getInviteDate() {
        return inviteDate;
    }

    public void setInviteDate(Date inviteDate) {
        this.inviteDate = inviteDate;
    }

    public int getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(int remainingCount) {
        this.remainingCount = remainingCount;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    /**
     * Orders by inviteDate, earliest first, and returns 0 whenever either date is null. If this
     * date is null the argument is never read, so a null argument only fails when this date is
     * set.
     */
    @Override
    public int compareTo(Invitation invitation) {
        int comp = 0;
        if (this.inviteDate != null && invitation.getInviteDate() != null) {
            comp = this.inviteDate.compareTo(invitation.getInviteDate());
        }
        return comp;
    }

    @Override
    public Object copy() {
        return new Invitation(this);
    }
}
