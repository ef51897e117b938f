/*
 * Drives the native module through one session the way a React Native app's JS would: initialize,
 * scan and connect to the paired reader, fill the shared transaction, then a swiped sale and its
 * void, a chip sale, a keyed auth-only, and a disconnect. Each step passes a pair of named
 * callbacks from Host. Host.await runs the main looper until the next callback or event is
 * printed, so the reader's and the gateway's asynchronous answers are seen in order. The card
 * reader is driven by hand through CardReader.latest() to swipe or insert a card.
 */
package com.syneno.epnswipeit.example;

import cardreader.CardReader;

import com.syneno.epnswipeit.RNEpnswipeitModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A React Native app's JS flow through RNEpnswipeitModule, run on Robolectric: it prints each
 * callback and event as JS would get it. `mvn -q -Pexample test` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        RNEpnswipeitModule js = host.module;

        // First without location permission: the user is asked, then JS initializes again.
        js.initialize(Host.ACCOUNT, Host.KEY, host.callback("initialize"), host.callback("initialize (error)"));
        // The first call only asks for location permission and reports the grant as an event. The
        // host activity grants it, so this repeat is the call that initializes.
        js.initialize(Host.ACCOUNT, Host.KEY, host.callback("initialize"), host.callback("initialize (error)"));

        js.startBTScan(host.callback("startBTScan"), host.callback("startBTScan (error)"));
        // Connecting accepts only a reader that a scan has found, so the scan's result event is
        // awaited first.
        host.await();
        js.connect(Host.READER_ADDRESS, host.callback("connect"), host.callback("connect (error)"));
        host.await();

        // These values sit on the shared Transaction; the swipe below replaces the first and last
        // name with the card holder's.
        js.setAmount("25.00", host.callback("setAmount"), host.callback("setAmount (error)"));
        js.setDescription("Two tickets", host.callback("setDescription"), host.callback("setDescription (error)"));
        js.setEmail("ann@example.com", host.callback("setEmail"), host.callback("setEmail (error)"));
        js.setCompany("Ann's Shop", host.callback("setCompany"), host.callback("setCompany (error)"));
        js.setFirstName("Ann", host.callback("setFirstName"), host.callback("setFirstName (error)"));
        js.setLastName("Lee", host.callback("setLastName"), host.callback("setLastName (error)"));
        js.setAddress("1 Main St", host.callback("setAddress"), host.callback("setAddress (error)"));
        js.setCity("Springfield", host.callback("setCity"), host.callback("setCity (error)"));
        js.setState("IL", host.callback("setState"), host.callback("setState (error)"));
        js.setZipCode("62701", host.callback("setZipCode"), host.callback("setZipCode (error)"));
        js.setPhone("2175550100", host.callback("setPhone"), host.callback("setPhone (error)"));
        js.setInvoice("INV-1", host.callback("setInvoice"), host.callback("setInvoice (error)"));

        // A swiped sale, then its void.
        js.startTransaction("Ann's Shop", "SWIPE", host.callback("startTransaction"), host.callback("startTransaction (error)"));
        CardReader.latest().swipeCard("%B4111111111111111^LEE/ANN^3012101000000000000?");
        host.await();
        js.postTransaction(host.callback("postTransaction"), host.callback("postTransaction (error)"));
        String answer = host.await();
        // The answer reads like "postTransaction: {"message":"Y,APPROVED,<TransID>,...", so the
        // third comma field is the TransID that the void needs.
        String transID = answer.split(",")[2];
        js.voidTransaction("25.00", transID, host.callback("voidTransaction"), host.callback("voidTransaction (error)"));
        host.await();

        // A chip card sale: the gateway is asked, then the reader gives its final word to the
        // callback pending then.
        js.setTrantype("SALE", host.callback("setTrantype"), host.callback("setTrantype (error)"));
        js.startTransaction("Ann's Shop", "SWIPE_AND_INSERT", host.callback("startTransaction"), host.callback("startTransaction (error)"));
        CardReader.latest().insertCard("5555555555554444", "3012");
        host.await();
        // This call gives the reader's final EMV result a pending callback to land on after the
        // gateway post; the await below returns that result.
        js.setTrantype("SALE", host.callback("setTrantype"), host.callback("setTrantype (error)"));
        host.await();

        // The shared transaction starts over for a keyed auth-only.
        js.clearTransaction(host.callback("clearTransaction"), host.callback("clearTransaction (error)"));
        js.setAmount("9.99", host.callback("setAmount"), host.callback("setAmount (error)"));
        js.setCardNum("378282246310005", host.callback("setCardNum"), host.callback("setCardNum (error)"));
        js.setCVV2("1234", host.callback("setCVV2"), host.callback("setCVV2 (error)"));
        js.setExpirationDate("12", "2030", host.callback("setExpirationDate"), host.callback("setExpirationDate (error)"));
        js.postAuthOnlyTransaction(host.callback("postAuthOnlyTransaction"), host.callback("postAuthOnlyTransaction (error)"));
        host.await();

        js.disconnect(host.callback("disconnect"), host.callback("disconnect (error)"));
        // A harmless mistake: no company.
        js.startTransaction("", "SWIPE", host.callback("startTransaction"), host.callback("startTransaction (error)"));
    }
}
