/*
 * Builds a form that collects first name, last name, company and email for activation, and shows
 * the activation code under those fields. The form carries submit and cancel commands taken from
 * static fields of ActivationScreen.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ActivationScreen$4 extends Form {
    public TextField firstNameField = new TextField(LocalizedStrings.getString(40), "", 200, TextField.INITIAL_CAPS_WORD);
    public TextField lastNameField = new TextField(LocalizedStrings.getString(41), "", 200, TextField.INITIAL_CAPS_WORD);
    public TextField companyField = new TextField(LocalizedStrings.getString(42), "", 200, TextField.ANY);
    public TextField emailField = new TextField(LocalizedStrings.getString(43), "", 200, TextField.EMAILADDR);

    public ActivationScreen$4(ActivationScreen activationScreen, String string) {
      // The title is string resource 39 with the constructor's string argument filled in.
      super(LocalizedStrings.getStringWithArg(39, string));
      append(firstNameField); append(lastNameField); append(companyField); append(emailField);
      append(new StringItem(LocalizedStrings.getString(15), activationScreen.getActivationCode()));
      addCommand(ActivationScreen.submitCommand);
      addCommand(ActivationScreen.cancelCommand);
    }
  }
