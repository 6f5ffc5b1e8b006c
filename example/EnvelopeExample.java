import secu.lib.EnvelopedMessage;
import secu.lib.Secu;

/** Loads ~/signgate/secu/secu.cfg and encrypts, then decrypts, a text with the session key. */
public class EnvelopeExample {
	public static void main(String[] args) {
		Secu secu = Secu.getInstance();
		EnvelopedMessage em = new EnvelopedMessage(secu);
		String enc = em.encrypt(args.length > 0 ? args[0] : "안녕하세요, hello");
		System.out.println("encrypted: " + enc);
		System.out.println("decrypted: " + new EnvelopedMessage(secu).decrypt(enc));
	}
}
