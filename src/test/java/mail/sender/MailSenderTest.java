/*
 * Sends a temporary invoice image through MailSender.sendAttachmentMail to the GreenMail SMTP
 * server that Servers provides, then checks both sides of the send. The call must return true, the
 * file must be deleted, and exactly one message must arrive. That message must have the expected
 * subject and recipient, and an attachment with the same name and bytes.
 */
package mail.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.junit.Test;

import stubs.Servers;

public class MailSenderTest {

    @Test
    public void sendsTheInvoiceAsAttachmentAndDeletesTheFile() throws Exception {
        Servers.start();
        GreenMail smtp = Servers.mail();
        // Emptying the mailboxes first lets the count of one below hold even when earlier tests
        // already sent mail to the server that Servers.mail returns.
        smtp.purgeEmailFromAllMailboxes();
        // The non-ASCII file name is compared only after MIME decoding, so it must survive header
        // encoding on the way through.
        File invoice = new File(Files.createTempDirectory("invoice").toFile(), "发票630.png");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        Files.write(invoice.toPath(), png);

        assertTrue(MailSender.sendAttachmentMail("buyer@example.com", invoice.getPath()));
        assertFalse(invoice.exists());
        assertEquals(1, smtp.getReceivedMessages().length);
        // read back with the app's own mail library (GreenMail's jakarta.mail can't load its handlers)
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        smtp.getReceivedMessages()[0].writeTo(raw);
        MimeMessage received = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray()));
        assertEquals("海外手机充值发票", received.getSubject());
        assertEquals("buyer@example.com", received.getAllRecipients()[0].toString());
        BodyPart attachment = ((Multipart) received.getContent()).getBodyPart(1);
        assertEquals("发票630.png", MimeUtility.decodeText(attachment.getFileName()));
        assertArrayEquals(png, attachment.getInputStream().readAllBytes());
    }
}
