/*
 * Performs Diffie-Hellman key agreement over one fixed group and turns the result into an AES key.
 * generate makes a local key pair on that group, stripPublicKey reduces a public key to its bare Y
 * value for sending, and clothePublicKey rebuilds a key from a received Y using the same P and G.
 * agree checks the remote Y against this group, then hashes the shared secret into the key. Both
 * ends must hold the same parameters, since rebuilding and checking both assume them. A missing
 * provider ends the process instead of returning an error.
 */
package com.api.filephile;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DiffieHellman {

    /*
     * Fixed Diffie-Hellman parameters, shared by both ends of a connection.
     */
    public final static DHParameterSpec FILEPHILE_DH1024_PARAMETERS = new DHParameterSpec(
        new BigInteger("112257924854977634010485529580292828586525042890040576300279026984542532094731341341057162163458992302689564545342018082952707104750671159009901024807936665669000894269254976058153994834767212584698473637228702706734922036461379047508388146181694682142595254252914213827985763628764565001590934563515077748497"),
        new BigInteger("9777973506774243556115372368629209004132890972455151807686191069016233223644301886386588373218230966480214088649330736839592167994911166787344685216817771078150017687182731964527008363719360208600019257104729152766589098210663974175101847806980795718230859296676498821819370456985798264329000372382603453886"),
        1023
    );

    public static KeyPair generate(SecureRandom local_random) {
        try {
            KeyPairGenerator keypair_generator = KeyPairGenerator.getInstance("DH");
            // The private exponent is drawn from the caller's SecureRandom, so the caller controls
            // the randomness of every key pair made here.
            keypair_generator.initialize(FILEPHILE_DH1024_PARAMETERS, local_random);
            return keypair_generator.generateKeyPair();
        } catch(Throwable exception) {
            // Any Throwable, including a rejected parameter set, ends the JVM with status -1; the
            // return below only satisfies the compiler.
            System.out.println("*** FilePhile fatal error: missing or insufficient cryptographic extensions");
            System.out.println("*** " + exception.getClass().getName() + ": " + exception.getMessage());
            System.exit(-1);
            /* unreached */ 
            return null;
        }
    }

    public static SecretKeySpec agree(PublicKey remote_public_key, PrivateKey local_private_key) throws InvalidKeyException {
        // Validation runs before any provider work, so a bad remote value reaches the caller as
        // InvalidKeyException instead of exiting.
        checkPublicValue(remote_public_key);
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(local_private_key);
            // Two-party agreement has a single phase, so doPhase is called once with lastPhase
            // true. The MD5 digest is always 16 bytes, giving an AES-128 key whatever the length
            // of the secret, which can be up to 128 bytes for a 1024-bit P.
            agreement.doPhase(remote_public_key, true);
            /* hash the shared secret down to a 128-bit AES key */
            return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(agreement.generateSecret()), "AES");
        } catch (NoSuchAlgorithmException exception) {
            // Only NoSuchAlgorithmException is caught here; InvalidKeyException from init or
            // doPhase propagates to the caller.
            System.out.println("*** FilePhile fatal error: missing or insufficient cryptographic extensions");
            System.out.println("*** " + exception.getClass().getName() + ": " + exception.getMessage());
            System.exit(-1);
            /* unreached */ 
            return null;
        }
    }
    
    private static void checkPublicValue(PublicKey remote_public_key) throws InvalidKeyException {
        /* the remote public value Y must lie in the range 1 < Y < P - 1 */
        if(!(remote_public_key instanceof DHPublicKey)) {
            throw new InvalidKeyException("Not a DH public key");
        }
        // The cast follows the instanceof test above.
        BigInteger remote_y = ((DHPublicKey) remote_public_key).getY();
        BigInteger p = FILEPHILE_DH1024_PARAMETERS.getP();
        // Y is compared with this class's fixed P, not with a P carried in the key itself. For
        // example, Y = 1 or Y = P - 1 is rejected, while Y = 2 passes.
        if(remote_y == null || remote_y.compareTo(BigInteger.ONE) <= 0 || remote_y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
            throw new InvalidKeyException("DH public value out of range");
        }
    }

    public static BigInteger stripPublicKey(PublicKey remote_public_key) {
        /* only the public value Y is kept */
        if(remote_public_key == null) {
            return null;
        }
        try {
            // Asks the DH KeyFactory for the key's spec and keeps only Y, since P and G are
            // already fixed on both ends.
            return KeyFactory.getInstance("DH").getKeySpec(remote_public_key, javax.crypto.spec.DHPublicKeySpec.class).getY();
        } catch(Throwable exception) {
            System.out.println("*** FilePhile fatal error: missing or insufficient cryptographic extensions");
            System.out.println("*** " + exception.getClass().getName() + ": " + exception.getMessage());
            System.exit(-1);
            /* unreached */ 
            return null;
        }
    }
    /**
     * This is the inverse of stripPublicKey: null stays null, and any other Y is paired with this
     * class's P and G. No range check happens here; agree performs it.
     */
    public static PublicKey clothePublicKey(BigInteger remote_y) {
        if(remote_y == null) {
            return null;
        }
        try {
            return KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(
                remote_y,
                FILEPHILE_DH1024_PARAMETERS.getP(),
                FILEPHILE_DH1024_PARAMETERS.getG()
            ));
        } catch(Throwable exception) {
            System.out.println("*** FilePhile fatal error: missing or insufficient cryptographic extensions");
            System.out.println("*** " + exception.getClass().getName() + ": " + exception.getMessage());
            System.exit(-1);
            /* unreached */ 
            return null;
        }
    }
}
