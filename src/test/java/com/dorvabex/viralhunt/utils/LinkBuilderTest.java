/*
 * Checks that LinkBuilder.build makes one https link on the set domain, with each value
 * percent-encoded and the parameter set to null left out.
 */
package com.dorvabex.viralhunt.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkBuilderTest {

    @Test
    public void encodesEachValueAndLeavesOutNullOnes() {
        LinkBuilder linkBuilder = new LinkBuilder();
        linkBuilder.setDomain("links.example");
        linkBuilder.setLink("http://packs.example/app/?id=1");
        linkBuilder.setSt("Cats & Dogs");
        linkBuilder.setSd("<p>50% = half</p>");
        linkBuilder.setSi(null);
        linkBuilder.setApn("a.b");
        linkBuilder.setAmv("1");
        linkBuilder.setIbi("c.d");
        linkBuilder.setImv("2");

        // Parameters come out in a fixed order, not the order they were set in, and a space
        // becomes %20 rather than +. si, set to null, is absent.
        assertEquals("https://links.example/?link=http%3A%2F%2Fpacks.example%2Fapp%2F%3Fid%3D1&apn=a.b&amv=1&ibi=c.d"
                + "&imv=2&st=Cats%20%26%20Dogs&sd=%3Cp%3E50%25%20%3D%20half%3C%2Fp%3E", linkBuilder.build());
    }
}
