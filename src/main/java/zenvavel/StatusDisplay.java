/*
 * Declares one callback method that takes an ArrayList of message strings, with any handling left
 * to implementations.
 */
package zenvavel;

import java.util.ArrayList;

public interface StatusDisplay {

	public void showStackedMessages(ArrayList<String> messages);
}
