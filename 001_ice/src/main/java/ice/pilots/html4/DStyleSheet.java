package ice.pilots.html4;

// SKELETON (owner: LAYOUT): a style sheet: its rules in order
class DStyleSheet {

    DStyleSheet(int kind, DNode owner, String href, String media) { }
}
