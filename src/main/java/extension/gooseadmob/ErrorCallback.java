package extension.gooseadmob;

/**
 * Receives a failure message, never null, from updateConsentInfo.
 */
interface ErrorCallback {
  void call(String errorString);
}
