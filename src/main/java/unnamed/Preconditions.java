/*
 * Static guards that throw AppException: checkArgument and checkArgumentWithMessage throw when the
 * condition is false, while failWithMessage and unreachable always throw.
 */
package unnamed;

public class Preconditions {
	public static void checkArgumentWithMessage(boolean condition, String msg){
		if (condition) return;
		if (msg == null) throw new AppException();
		else throw new AppException(msg);
	}

	public static void failWithMessage(String msg){		
        // A null msg gives the bare "Should never reach here" text.
        throw new AppException("Should never reach here" + (msg != null ? ": "+msg : ""));
	}
	public static void checkArgument(boolean condition){
		checkArgumentWithMessage(condition, null);
	}
	
	public static void unreachable() {
		failWithMessage(null);
	}

}
