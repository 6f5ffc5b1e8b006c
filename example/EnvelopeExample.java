import secu.lib.EnvelopedMessage;
import secu.lib.Secu;

/**
 * Loads ~/signgate/secu/secu.cfg, seals a text to slot 2's km certificate and opens it with
 * slot 2's km key and password (the passwd file made by EncPasswd).
 */
public class EnvelopeExample {
	public static void main(String[] args) {
		Secu secu = Secu.getInstance();
		EnvelopedMessage sender = new EnvelopedMessage(secu);
		String encKey = sender.encryptInit(secu.getPemKmCertInfo(2));
		String encData = sender.encryptUpdate(args.length > 0 ? args[0] : "안녕하세요, hello");
		sender.encryptFinal();
		System.out.println("encrypted: " + encData);

		EnvelopedMessage receiver = new EnvelopedMessage(secu);
		receiver.decryptInit(2, Secu.KM, encKey);
		System.out.println("decrypted: " + receiver.decryptUpdate(encData));
		receiver.decryptFinal();
	}
}
