/*
 * Checks that two AsymmetryCryptoTool instances can read each other's messages. Each holds its own
 * private key and the other side's public key, rebuilt from its encoded text. It also checks that
 * malformed input decrypts to null rather than throwing.
 */
package com.valralio.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;

@RunWith(RobolectricTestRunner.class)
public class AsymmetryCryptoToolTest {

    private final AsymmetryCryptoInterface rsa = RSACrypto.make();

    @Test
    public void roundTripBothWaysAndMalformedInput() {
        KeyPair client = rsa.generateKeyPair();
        KeyPair service = rsa.generateKeyPair();
        // Each side encrypts with the other's public key, passed as text as in the handshake.
        AsymmetryCryptoTool clientTool = new AsymmetryCryptoTool(
                new AsymmetryCryptoKey(rsa.getPublicKey(rsa.getEncodedKey(service.getPublic())), client.getPrivate()), rsa);
        AsymmetryCryptoTool serviceTool = new AsymmetryCryptoTool(
                new AsymmetryCryptoKey(rsa.getPublicKey(rsa.getEncodedKey(client.getPublic())), service.getPrivate()), rsa);

        // The non-ASCII character in the payload checks that multi-byte text survives the round
        // trip.
        String command = "{\"method\":\"request_product_info\",\"param\":{\"appid\":\"앱\"}}";
        String sent = clientTool.encrypt(command);
        assertNotEquals(command, sent);
        assertEquals(command, serviceTool.decrypt(sent));
        assertEquals("reply", clientTool.decrypt(serviceTool.encrypt("reply")));

        assertNull(clientTool.decrypt(command));
        // The encrypted text is split on '!', so both an extra part and text that was never
        // encrypted make decrypt return null.
        assertNull(clientTool.decrypt(sent + "!more"));
        // Text encrypted for the other side cannot be read back by its sender.
        assertNull(rsa.decrypt(sent.split("!")[1], client.getPrivate()));
    }
}
