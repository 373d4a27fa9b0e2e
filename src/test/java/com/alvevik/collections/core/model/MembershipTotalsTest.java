package com.alvevik.collections.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules that the members list and the collection info rest on. */
public class MembershipTotalsTest {

    @Test
    public void ownerAlwaysReportsAdminAndInviteeOnlyFromItsConstructor() {
        Membership owner = new Membership("u1", "Ann", Role.READ, true);
        owner.setRole(Role.READ);
        assertEquals(Role.ADMIN, owner.getRole());
        assertFalse(owner.isInvitee());

        Membership invitee = new Membership("mail", Role.WRITE, false);
        assertEquals(Role.WRITE, invitee.getRole());
        assertTrue(invitee.isInvitee());
    }

    @Test
    public void totalsStartAtZeroAndAdd() {
        Totals totals = new Totals();
        assertTrue(totals.isEmpty());
        totals.increment(Totals.ITEMS, 2.0);
        totals.increment(Totals.ITEMS, 2.0);
        assertEquals(4.0, totals.getItems(), 0);
        assertEquals(0.0, totals.getContainers(), 0);
    }
}
