package com.eldavex.athlete;

import org.junit.Test;

public class LaunchJobTest extends AppJobs {

    @Test
    public void probe() {
        signIn("maya@example.com", "hawks123");
        System.out.println(phone.screen());
    }
}
