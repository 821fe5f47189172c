package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.*;

// SKELETON (owner: DOM): the control of a form element, kept in step with it
class FormInputCheckbox extends Checkbox implements ObjectPainter, Movable {

    FormInputCheckbox(DElement element, Checkbox none) { }

    public void setObjectBox(ObjectBox box) { }
    public ObjectBox getObjectBox() { return null; }
    public void syncLocation(int dx, int dy) { }
    public void applyVisibility() { }
}
