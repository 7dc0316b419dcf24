/*
 * Binds a date property to a JavaFX DatePicker with a name label. The constructor registers the
 * line with the main dialog and adds a handler that commits typed text when focus leaves.
 * updateValuesFromProperty turns the stored epoch-day string into the picker's date, and
 * updatePropertyFromGui writes the picked date back in the same form. updateEnabled disables both
 * controls while overridden and otherwise follows enabled; isEnabled reads the label's disabled
 * state.
 */
package tno.geoenergy.gui.componentfx;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;

import tno.geoenergy.gui.MainDialogFX;
import tno.geoenergy.properties.Property;
import tno.geoenergy.properties.guicomponents.GuiProperty;

/**
 * Standard dialog line for system date entry.
 *
 */
public class GuiDate extends GuiProperty {

    public DatePicker datePicker = new DatePicker();
    public Label nameLabel = new Label();

    public GuiDate(Property property) {
        super(property);
        MainDialogFX.register(property, this);
        nameLabel.setText(name);
        nameLabel.getStyleClass().add("input-text");
        // When the editor loses focus, the typed text is parsed and committed. Text that parses to
        // null or throws a parse exception is replaced by the text of the current value, so the
        // editor does not keep showing a date that differs from the stored one.
        datePicker.getEditor().focusedProperty().addListener((obj, wasFocused, isFocused) -> {
            if (Boolean.FALSE.equals(isFocused)) {
                try {
                    LocalDate typed = datePicker.getConverter().fromString(datePicker.getEditor().getText());
                    if (typed != null) {
                        datePicker.setValue(typed);
                    } else {
                        datePicker.getEditor().setText(datePicker.getConverter().toString(datePicker.getValue()));
                    }
                } catch (DateTimeParseException e) {
                    datePicker.getEditor().setText(datePicker.getConverter().toString(datePicker.getValue()));
                }
            }
        });
    }

    @Override
    public void updateValuesFromProperty(Property p) {
        super.updateValuesFromProperty(p);
        // The value is parsed as a double and truncated to a whole epoch day, so "0.0" selects
        // epoch day zero.
        datePicker.setValue(LocalDate.ofEpochDay((long)Double.parseDouble(value)));
        nameLabel.setText(name);
    }

    @Override
    public void updateEnabled() {
        if(overridden) {
            nameLabel.setDisable(true);
            datePicker.setDisable(true);
        }
        else {
            nameLabel.setDisable(!enabled);
            datePicker.setDisable(!enabled);
        }
    }

    @Override
    public void setVisible(Boolean b) {
        nameLabel.setVisible(b);
        datePicker.setVisible(b);
    }

    @Override
    public void updatePropertyFromGui() {
        // Stores the date as its epoch-day count, the same form that updateValuesFromProperty
        // reads back.
        value = String.valueOf(datePicker.getValue().toEpochDay());
    }

    @Override
    public boolean isEnabled() {
        return !nameLabel.isDisabled();
    }
}
