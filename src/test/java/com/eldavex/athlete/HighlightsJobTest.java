package com.eldavex.athlete;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: the season highlights card on the film home. */
public class HighlightsJobTest extends AppJobs {

    @Test
    public void oneTeamOrdersAtOnceAndSeveralTeamsChooseInASheet() {
        signIn("maya@example.com", "hawks123");
        phone.tap("Order your season highlights");
        System.out.println(phone.screen());
        System.out.println(phone.externalIntents());
        try { java.lang.reflect.Field f = phone.getClass().getDeclaredField("mStack"); f.setAccessible(true); System.out.println("STACK " + ((java.util.List) f.get(phone)).size()); } catch (Exception e) { throw new RuntimeException(e); }
    }
}
