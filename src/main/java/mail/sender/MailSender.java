/*
 * Builds and sends an HTML e-mail with one file attachment over authenticated SMTP. A single,
 * lazily created instance sets the SMTP settings and a mail Session once, in its constructor. On
 * each call, send builds a new MimeMessage and Multipart in instance fields. It sets the sender,
 * TO and CC recipients, subject, HTML body and attachment, then delivers the message.
 * sendAttachmentMail is the static entry point: it mails one recipient and then deletes the
 * attached file.
 */
package mail.sender;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class MailSender {

    /**
     * Stays null until the first getInstance call creates the instance.
     */
    private static MailSender instance = null;
    private MimeMessage message;
    private Session session;
    /**
     * This is the JVM-wide system properties object, so the constructor's puts change it for the
     * whole process, and send later reads the host and credentials back from it.
     */
    private Properties properties = System.getProperties();
    private Multipart multipart;
    private static String senderAddress = "sender@mail.example";
    public static String authCode = "YOUR_SMTP_AUTH_CODE";
    /**
     * Display name for the From header, MIME-encoded in send before use.
     */
    private static String senderName = "海外手机充值";

    private MailSender() {
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.transport.protocol", "smtp");
        properties.put("mail.smtp.host", "smtp.qq.com");
        properties.put("mail.smtp.starttls.enable", "true");
        properties.put("mail.smtp.port", "25");
        properties.put("username", senderAddress);
        properties.put("password", authCode);
        // getDefaultInstance yields JavaMail's shared default Session; the authenticator hands
        // over senderAddress and authCode when the server asks for credentials.
        session = Session.getDefaultInstance(properties, new SmtpAuthenticator(senderAddress, authCode));
        session.setDebug(false);
    }

    //单例模式，懒汉模式
    public static MailSender getInstance() {
        if (instance == null) {
            instance = new MailSender();
        }
        return instance;
    }

    /**
     * An inner class, so each instance is tied to a MailSender; it only returns the credentials
     * given at construction.
     */
    class SmtpAuthenticator extends Authenticator {
        String username;
        String password;

        public SmtpAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(this.username, this.password);
        }
    }


    /**
     * 把数组拼接成字符串， 逗号分隔
     */
    public String joinAddresses(String[] addresses) {
        StringBuffer buf = new StringBuffer();
        int length = 0;
        // Arrays of length 0 or 1 take this branch, so an empty array fails on addresses[0]; send
        // only calls this with non-empty arrays. For {"a", "b", "c"} the loop gives "a,b,c", with
        // no comma after the last.
        if ((length = addresses.length) < 2) {
            buf.append(addresses[0]);
        } else {
            for (int i = 0; i < length; i++) {
                buf.append(addresses[i]);
                if (i != length - 1) {
                    buf.append(",");
                }
            }
        }
        return buf.toString();
    }

    /**
     * 发送邮件
     *
     * @param mailTo        可以为null
     * @param mailCarbonCopy 可以为null
     */
    public boolean send(String mailFrom, String mailTo[], String mailCarbonCopy[], String mailSubject, String mailBody, String attachmentPath) {
        try {
            // message and multipart are rebuilt from scratch on every call, so nothing from an
            // earlier send carries over.
            message = new MimeMessage(session);
            //创建一个包含附件的 MimeMessage
            multipart = new MimeMultipart();
            // If encoding the display name fails, the empty name is kept and the send goes on.
            String name = "";
            try {
                name = MimeUtility.encodeText(senderName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Only the display name comes from senderName; the address itself is the mailFrom
            // argument.
            message.setFrom(new InternetAddress(mailFrom, name));
            if (mailTo != null && mailTo.length > 0) {
                String to = joinAddresses(mailTo);
                // InternetAddress.parse splits the comma-joined string back into addresses; bad
                // syntax throws a MessagingException, which the outer catch turns into false.
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to)); // 设置收件人地址
            }
            if (mailCarbonCopy != null && mailCarbonCopy.length > 0) // 处理抄送人地址
            {
                String carbonCopy = joinAddresses(mailCarbonCopy);
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(carbonCopy));
            }
            message.setSubject(mailSubject);
            // 邮件内容--正文内容
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setContent(mailBody, "text/html;charset=utf-8"); // 支持HTML标签解析
            multipart.addBodyPart(messageBodyPart);
            // 添加附件
            messageBodyPart = new MimeBodyPart();
            FileDataSource source = new FileDataSource(attachmentPath);
            messageBodyPart.setDataHandler(new DataHandler(source));
            // The file's own name is used, encoded as UTF-8 in Base64 ("B") form so non-ASCII
            // names survive in the header.
            messageBodyPart.setFileName(MimeUtility.encodeText(source.getName(), "UTF-8", "B"));
            multipart.addBodyPart(messageBodyPart);
            message.setContent(multipart);
            // saveChanges brings headers such as Content-Type in line with the multipart before
            // delivery.
            message.saveChanges();

            // With mail.smtp.auth set to "true" by the constructor, this branch runs and connects
            // using the host, username and password stored in properties.
            if (properties.get("mail.smtp.auth").equals("true")) {
                Transport transport = session.getTransport("smtp");
                transport.connect((String) properties.get("mail.smtp.host"), (String) properties.get("username"), (String) properties.get("password"));
                try {
                    // getAllRecipients merges the TO and CC lists set above.
                    transport.sendMessage(this.message, this.message.getAllRecipients());
                } finally {
                    // Closing in finally releases the connection even when sendMessage throws.
                    transport.close();
                }
            } else {
                Transport.send(this.message);
            }
            return true;
        } catch (MessagingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only after one of the two caught exceptions; other runtime exceptions propagate
        // to the caller.
        return false;

    }

    /**
     * 发送带有附件的邮件，发送后删除附件文件
     */
    public static boolean sendAttachmentMail(String mailToAddress, String attachmentPath) {
        // Uses senderAddress as From, an empty CC array (skipped by the length check in send), and
        // a fixed subject and body.
        boolean result = getInstance().send(senderAddress, new String[]{mailToAddress}, new String[]{}, "海外手机充值发票", "本邮件系统自动发送，请勿回复", attachmentPath);
        // Runs once send has returned, whether it returned true or false; the result of delete is
        // not checked.
        new File(attachmentPath).delete();
        return result;
    }
}
