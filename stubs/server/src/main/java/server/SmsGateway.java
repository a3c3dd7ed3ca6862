// Stand-in for the SMS gateway of the app's server, which cannot be had: instead of sending a text
// message it prints the code on the server's standard output, where the user reads it.
package server;

final class SmsGateway {

    private SmsGateway() { }

    static void send(String phone, String code) {
        System.out.println("[SMS] " + phone + ": code " + code);
        System.out.flush();
    }
}
