/*
 * Sends one plain-text email as soon as the object is constructed, using SMTP with authentication
 * and STARTTLS. The host, port, login user and password are read from system properties, and each
 * falls back to a default when unset. The Authenticator supplies the login when the transport asks
 * for it. A messaging failure is logged and rethrown unchecked.
 */
package com.melronor.ima.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendMailTLS {

    public SendMailTLS(String subject, String text, String email) {

        LogUtils.v("email", email);
        Properties props = new Properties();
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        // The properties are read on each construction, so changing them affects later sends only.
        props.put("mail.smtp.host", System.getProperty("ima.smtp.host", "mail.sender.example"));
        props.put("mail.smtp.port", System.getProperty("ima.smtp.port", "25"));

        // Get the default Session object.
        Session session = Session.getInstance(props,
                new javax.mail.Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // The login is a setting, as the host and port are, so the code holds no
                        // real password; the defaults are the given placeholder account.
                        return new PasswordAuthentication(
                                System.getProperty("ima.smtp.user", "noreply@sender.example"),
                                System.getProperty("ima.smtp.password", "YOUR_SMTP_PASSWORD"));
                    }
                });

        try {
            // Create a default MimeMessage object.
            Message message = new MimeMessage(session);

            message.setFrom(new InternetAddress("collection@sender.example"));

            // InternetAddress.parse accepts a comma-separated list, so one email string can name
            // several TO recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email));

            message.setSubject(subject);
            message.setText(text);

            // Connects, authenticates and sends in a single blocking call, failing with
            // MessagingException.
            Transport.send(message);

            LogUtils.v("println", "Done");

        } catch (MessagingException e) {
            LogUtils.v("println", "exception" + e);
            // The thrown exception has an empty message and no cause, so only the log line above
            // records what failed.
            throw new RuntimeException("");
        }
    }
}
