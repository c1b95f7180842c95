package dk.solrato.nm.commoncode;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import dk.solrato.nm.commoncode.view.LoginActivity;
import dk.solrato.nm.commoncode.view.MainActivity;

/**
 * The app's start on this machine: MAPI stand-in, launcher activity, sign-in with the user and
 * password given as -Dapp.user and -Dapp.password (default: the seeded customer), then prints
 * the texts the main screen shows, or what the sign-in screen says when the sign-in fails.
 * Run: mvn -q test -Dtest=AppStart -Dapp.user=... -Dapp.password=...
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		String user = System.getProperty("app.user", "kunde");
		final LoginActivity login = sendSignIn(user, System.getProperty("app.password", "kunde123"));
		waitUntil(() -> login.isFinishing() || login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
		if (!login.isFinishing()) {
			System.out.println("Sign-in screen for " + user + ":");
			print(login.getWindow().getDecorView(), "");
			return;
		}
		MainActivity main = mainScreen();
		System.out.println("Main screen of " + user + ":");
		print(main.getWindow().getDecorView(), "");
	}

	/** Prints the visible texts of a view tree, with each list's items as its adapter makes them. */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				System.out.println(indent + "- item " + (i + 1));
				print(list.getAdapter().getView(i, null, list), indent + "    ");
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
