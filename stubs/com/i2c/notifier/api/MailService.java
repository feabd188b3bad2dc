// Stand-in for the maker's notifier library (com.i2c.notifier.api), which no registry serves:
// instead of mailing the admins it appends each mail to a mailbox file, the path in system
// property admin.mailbox, else admin-mail.txt in the working directory.
package com.i2c.notifier.api;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class MailService {
    public void sendAdminEmail(String a_strMessage) {
        deliver("HSM pool alert", a_strMessage);
    }

    public void sendReInitializeSuccessMail(String a_strMessage) {
        deliver("HSM pool re-initialized", a_strMessage);
    }

    private static synchronized void deliver(String a_strSubject, String a_strBody) {
        try {
            FileWriter obj_writer = new FileWriter(
                    System.getProperty("admin.mailbox", "admin-mail.txt"), true);
            try {
                obj_writer.write(new StringBuffer().append("Date: ").append(new Date())
                        .append("\nSubject: ").append(a_strSubject).append("\n")
                        .append(a_strBody).append("\n\n").toString());
            } finally {
                obj_writer.close();
            }
        } catch (IOException a_ex) {
            a_ex.printStackTrace();
        }
    }
}
