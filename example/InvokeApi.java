/*
 * Example: invokes one API, given as XML text, and prints the results element, or the errno
 * and reason when the API fails.
 * Usage: InvokeApi HOST PORT USER PASSWORD REQUEST [https]
 */
import netapp.manage.NaAPIFailedException;
import netapp.manage.NaServer;

public class InvokeApi {

    public static void main(String[] args) throws Exception {
        NaServer server = new NaServer(args[0]);
        server.setPort(Integer.parseInt(args[1]));
        server.setAdminUser(args[2], args[3]);
        if (args.length > 5 && args[5].equals("https")) {
            server.setTransportType(NaServer.TRANSPORT_TYPE_HTTPS);
        }
        try {
            System.out.println(server.invokeElem(server.getXMLParseInput(args[4])));
        } catch (NaAPIFailedException e) {
            System.out.println("API failed: errno " + e.getErrno() + ": " + e.getReason());
        } finally {
            server.close();
        }
    }
}
