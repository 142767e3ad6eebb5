import java.net.InetAddress;
import sbs.util.net.RemoteIntentTarget;

/*
 * Starts an activity on a device by package and class name:
 *
 *   java -cp target/classes example/StartActivity.java ADDRESS PACKAGE CLASS
 */
public class StartActivity {
  public static void main(String[] args) throws Exception {
    RemoteIntentTarget target = new RemoteIntentTarget(InetAddress.getByName(args[0]));
    System.out.println("reachable: " + target.isReachable(5000));
    System.out.println("response: " + target.startActivity(args[1], args[2]));
    System.out.println("status: " + target.getStatusCode());
  }
}
