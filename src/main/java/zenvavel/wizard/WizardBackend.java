package zenvavel.wizard;

/**
 * Declares no fields or methods, so instances carry no state.
 */
public class WizardBackend {
}
