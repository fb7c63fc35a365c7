/*
 * Declares an extension class with no members of its own.
 */
package extension.goosefirebase;

import org.velritor.extension.Extension;

public class FirebaseAuth extends Extension {}
