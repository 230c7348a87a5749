package app.account;

/** The outcome of registering a visitor through the chat backend. */
public class RegistrationResult {
}
