package extension.goosefirebase.util;

/**
 * Holds no members, so it has no state and no behaviour of its own.
 */
public class FirebaseUIActivity {
}// END FirebaseUIActivity class
