package ice.pilots.html4;

// SKELETON (owner: LAYOUT): computes the style of elements for one medium
class CSSMatcher {

    CSSMatcher(CSSManager manager, String media) { }
}
