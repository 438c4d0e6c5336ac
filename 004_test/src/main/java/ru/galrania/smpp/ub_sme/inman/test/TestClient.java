/*
 * Sends abonent contract requests to an InMan server at localhost port 5678 and prints each
 * result. The class is both the driver and the response handler: main passes its instance to
 * InManClient, which hands incoming PDUs to handleInManPDU.
 */
package ru.galrania.smpp.ub_sme.inman.test;

import ru.galrania.smpp.ub_sme.inman.AbonentContractResult;
import ru.galrania.smpp.ub_sme.inman.InManClient;
import ru.galrania.smpp.ub_sme.inman.InManClientException;
import ru.galrania.smpp.ub_sme.inman.InManPDU;
import ru.galrania.smpp.ub_sme.inman.InManPDUException;
import ru.galrania.smpp.ub_sme.inman.InManPDUHandler;

public class TestClient implements InManPDUHandler {
    public void handleInManPDU(InManPDU pdu) {
        System.out.println("handle");
        // Assumes every incoming PDU is a contract result; any other PDU type throws
        // ClassCastException here.
        AbonentContractResult acr = (AbonentContractResult)pdu;
        try {
            // A getter that throws InManPDUException skips the whole printed line.
            System.out.println("Contract type for request sn=" + acr.getDialogID() + " is " + acr.getContractType() + ", nmPolicy: " + acr.getNmPolicy() + ", gsmSCFAddress: " + acr.getGsmSCFAddress() + ", serviceKey: " + acr.getServiceKey() + ", error: " + acr.getError());
        } catch (InManPDUException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        System.out.println("Run InMan client test");
        final TestClient inst = new TestClient();
        final InManClient client = new InManClient("localhost", "5678", inst);
        final int count;
        if (args.length > 0) {
            // Without an argument, count is 3, so one pass sends dialog ids 0 to 2.
            count = Integer.parseInt(args[0]);
        } else {
            count = 3;
        }
        try {
            // each pass sends three requests with consecutive dialog ids
            for (int i = 0; i < count; i++) {
                // The two inline increments plus the loop's own i++ advance i by three per pass.
                // With count 4, passes start at 0 and 3, sending ids 0 to 5.
                client.sendContractRequest("+70000000001", i, false); i++;
                client.sendContractRequest("+70000000002", i, false); i++;
                client.sendContractRequest("+79888888888", i, false);
            }
        } catch (InManClientException e) {
            // The first failed send ends the loop, so later requests are never sent.
            e.printStackTrace();
        }
    }
}
