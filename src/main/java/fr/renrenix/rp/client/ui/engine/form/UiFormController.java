/*
 * Drives form behavior on a headless element tree. It records each control's initial value,
 * checked flag or selected option as a reset default, computes constraint-validation flags and
 * mirrors them onto each element's invalid state, and turns activations of checkboxes, radios,
 * options, submit buttons and reset buttons into state changes and dispatched events.
 * Single-select popups keep per-select open, highlight and scroll-window state, which the
 * keyboard, scroll and option-selection methods update and repaint. Both maps are keyed by element
 * identity and are pruned against the document in synchronizeControls, which the constructor runs
 * once and callers rerun after the tree changes. After close, every other public method of the
 * controller throws IllegalStateException.
 */
package fr.renrenix.rp.client.ui.engine.form;

import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Form behavior over a headless DOM document: activation, constraint validation, reset
 * defaults and single-select popup state.
 */
public final class UiFormController implements AutoCloseable {
    /**
     * Patterns longer than this many characters are never compiled, so such a control never
     * reports a pattern mismatch.
     */
    private static final int MAX_PATTERN_LENGTH = 256;
    /**
     * Tags treated as form controls for default capture, validation and form membership; option
     * elements are not in the set and are reached only through their select.
     */
    private static final Set<String> CONTROL_TAGS =
            Set.of("input", "textarea", "select", "button");

    private final UiDocument document;
    private final ValueAccess values;
    private final EventSink events;
    private final Limits limits;
    /**
     * Reset defaults keyed by object identity rather than equals; an entry is captured once per
     * control and dropped only when the element leaves the document.
     */
    private final IdentityHashMap<UiElement, DefaultState> defaults = new IdentityHashMap<>();
    /**
     * Popup state per select, created on first open and kept after closing, so the window start
     * carries over to the next open, where reveal clamps it again.
     */
    private final IdentityHashMap<UiElement, MutableSelectState> openSelects =
            new IdentityHashMap<>();
    /**
     * Set once by close; requireOpen checks it at the start of every public operation.
     */
    private boolean closed;

    /**
     * Uses attribute-backed value access, a sink that accepts every event, and the default limits.
     */
    public UiFormController(UiDocument document) {
        this(document, ValueAccess.ATTRIBUTES, EventSink.NONE, Limits.defaults());
    }

    public UiFormController(
            UiDocument document,
            ValueAccess values,
            EventSink events,
            Limits limits) {
        // A null document or null limits throws, while null values or events fall back to the
        // attribute and no-op defaults.
        this.document = Objects.requireNonNull(document, "document");
        this.values = Objects.requireNonNullElse(values, ValueAccess.ATTRIBUTES);
        this.events = Objects.requireNonNullElse(events, EventSink.NONE);
        this.limits = Objects.requireNonNull(limits, "limits");
        // Captures defaults immediately, so reset later restores the state present at
        // construction; this throws FormLimitException if the document already holds more than
        // maxControls controls.
        synchronizeControls();
    }

    /** Captures newly-added initial state without replacing existing reset defaults. */
    public int synchronizeControls() {
        requireOpen();
        int additions = 0;
        // Pruning uses an identity set of the current elements, so removed elements lose both
        // their defaults and their popup state even if another element is equal to them.
        Set<UiElement> attached = identitySet(document.elements());
        defaults.keySet().removeIf(candidate -> !attached.contains(candidate));
        openSelects.keySet().removeIf(candidate -> !attached.contains(candidate));
        // Existing entries are left untouched, so an edited control keeps its original reset
        // value. Example: with maxControls 2 and two tracked controls, a third new control throws
        // before it is recorded, and additions made earlier in this loop stay in place.
        for (UiElement element : document.elements()) {
            if (isControl(element) && !defaults.containsKey(element)) {
                if (defaults.size() >= limits.maxControls()) {
                    throw new FormLimitException("Form control limit exceeded");
                }
                defaults.put(element, captureDefault(element));
                additions++;
            }
        }
        return additions;
    }

    public Activation activate(UiElement element) {
        requireOpen();
        UiElement target = Objects.requireNonNull(element, "element");
        // Disabled means the element or any ancestor is disabled or marked aria-disabled, and this
        // check runs before any tag dispatch.
        if (effectivelyDisabled(target)) return Activation.IGNORED;
        if ("select".equals(target.tagName())) {
            openSelect(target);
            return Activation.SELECT_OPENED;
        }
        if ("option".equals(target.tagName())) {
            // An option acts only inside a select; selectOption refuses disabled options and
            // unchanged selections, and both cases are reported as IGNORED.
            UiElement select = ancestor(target, "select").orElse(null);
            return select != null && selectOption(select, target, true)
                    ? Activation.VALUE_CHANGED : Activation.IGNORED;
        }
        String type = controlType(target);
        // A checkbox toggle always counts as a change and fires input then change; validity is not
        // recomputed here.
        if ("input".equals(target.tagName()) && "checkbox".equals(type)) {
            setChecked(target, !checked(target));
            fireValueEvents(target);
            return Activation.VALUE_CHANGED;
        }
        if ("input".equals(target.tagName()) && "radio".equals(type)) {
            // Activating an already-checked radio does nothing, so clicking a radio never unchecks
            // it.
            if (checked(target)) return Activation.IGNORED;
            selectRadio(target);
            fireValueEvents(target);
            return Activation.VALUE_CHANGED;
        }
        // controlType maps a button with no type attribute to submit, so a bare button inside a
        // form submits it; CANCELED means validation failed or the sink prevented the event.
        if (("button".equals(target.tagName()) || "input".equals(target.tagName()))
                && "submit".equals(type)) {
            UiElement form = formOwner(target).orElse(null);
            if (form == null) return Activation.IGNORED;
            return submit(form) ? Activation.SUBMITTED : Activation.CANCELED;
        }
        if (("button".equals(target.tagName()) || "input".equals(target.tagName()))
                && "reset".equals(type)) {
            // Reset needs an owning form as well; here CANCELED can only come from the sink
            // preventing the reset event.
            UiElement form = formOwner(target).orElse(null);
            if (form == null) return Activation.IGNORED;
            return reset(form) ? Activation.RESET : Activation.CANCELED;
        }
        return Activation.IGNORED;
    }

    /** Returns false when the form is invalid or the submit event was canceled. */
    public boolean submit(UiElement form) {
        // Validation runs before dispatch, so an invalid form never sees a submit event.
        requireForm(form);
        if (!checkValidity(form)) {
            // Each invalid control gets a non-bubbling, cancelable invalid event in descendant
            // order; the sink's answer is ignored and the result stays false.
            for (UiElement control : controls(form)) {
                if (!validity(control).valid()) {
                    events.dispatch(control, new FormEvent("invalid", false, true));
                }
            }
            return false;
        }
        // The sink's return value decides the result; the default sink always returns true.
        return events.dispatch(form, new FormEvent("submit", true, true));
    }

    public boolean reset(UiElement form) {
        requireForm(form);
        // The reset event is dispatched before any control changes, so a listener that prevents it
        // leaves every value intact.
        if (!events.dispatch(form, new FormEvent("reset", true, true))) return false;
        // Only controls owned by this form are restored; a control added after the last
        // synchronizeControls has no default and is skipped.
        for (UiElement control : controls(form)) restoreDefault(control);
        document.invalidateStyles();
        document.invalidateLayout();
        return true;
    }

    /**
     * Calculates constraint-validation state.
     *
     * <p>Unlike a passive DOM getter, this synchronizes the element's visible {@code invalid}
     * state so calling {@link #checkValidity(UiElement)} after an edit refreshes CSS-backed
     * validation feedback without a second public call.
     */
    public UiValidity validity(UiElement control) {
        requireOpen();
        UiElement safe = Objects.requireNonNull(control, "control");
        UiValidity result = calculateValidity(safe);
        // invalid() equal to valid() means the stored flag disagrees with the new result; only
        // then is it flipped and a restyle requested, which avoids redundant style passes.
        if (safe.invalid() == result.valid()) {
            safe.setInvalid(!result.valid());
            document.invalidateStyles();
        }
        return result;
    }

    public boolean checkValidity(UiElement element) {
        requireOpen();
        UiElement safe = Objects.requireNonNull(element, "element");
        // For a form, the non-short-circuit &= visits every control, so each one gets its invalid
        // flag refreshed even after the first failure.
        if ("form".equals(safe.tagName())) {
            boolean valid = true;
            for (UiElement control : controls(safe)) valid &= validity(control).valid();
            return valid;
        }
        return validity(safe).valid();
    }

    public String value(UiElement control) {
        requireOpen();
        // A select's value is the selected option's value attribute or text; -1 or an empty option
        // list gives the empty string.
        if ("select".equals(control.tagName())) {
            int selected = selectedIndex(control);
            List<UiElement> options = options(control);
            return selected >= 0 && selected < options.size()
                    ? optionValue(options.get(selected)) : "";
        }
        if ("option".equals(control.tagName())) return optionValue(control);
        // Other controls read through ValueAccess, with null mapped to the empty string.
        return Objects.requireNonNullElse(values.readValue(control), "");
    }

    public void setValue(UiElement control, String value) {
        requireOpen();
        String safeValue = Objects.requireNonNullElse(value, "");
        // For a select, the first option whose value matches wins; no match passes -1, which
        // clears every selected attribute. Neither branch dispatches events.
        if ("select".equals(control.tagName())) {
            List<UiElement> options = options(control);
            int index = -1;
            for (int candidate = 0; candidate < options.size(); candidate++) {
                if (safeValue.equals(optionValue(options.get(candidate)))) {
                    index = candidate;
                    break;
                }
            }
            setSelectedIndex(control, index, false);
            return;
        }
        values.writeValue(control, safeValue);
        document.invalidateText(control);
    }

    public boolean checked(UiElement input) {
        requireOpen();
        return values.readChecked(Objects.requireNonNull(input, "input"));
    }

    /**
     * Writes only this input; radio exclusivity is handled separately by selectRadio.
     */
    public void setChecked(UiElement input, boolean checked) {
        requireOpen();
        values.writeChecked(Objects.requireNonNull(input, "input"), checked);
        document.invalidateStyles();
        document.invalidatePaint();
    }

    public int selectedIndex(UiElement select) {
        // The first option with a truthy selected attribute wins, in any enabled state; with none,
        // the first enabled option counts as implicitly selected. Example: options [disabled A, B,
        // C] with no attribute give 1; -1 comes only from an empty list or all-disabled options.
        requireSelect(select);
        List<UiElement> options = options(select);
        for (int index = 0; index < options.size(); index++) {
            if (selected(options.get(index))) return index;
        }
        for (int index = 0; index < options.size(); index++) {
            if (!effectivelyDisabled(options.get(index))) return index;
        }
        return -1;
    }

    /** Applies a single-select change and dispatches input/change only when it changed. */
    public boolean setSelectedIndex(
            UiElement select,
            int index,
            boolean dispatchEvents) {
        requireSelect(select);
        List<UiElement> options = options(select);
        // Out-of-range indexes become -1, which clears every selection.
        int safeIndex = index >= 0 && index < options.size() ? index : -1;
        // Selecting a disabled option is refused with no change and no events.
        if (safeIndex >= 0 && effectivelyDisabled(options.get(safeIndex))) return false;
        int previous = selectedIndex(select);
        // Skips only when the index matches and the attributes already show exactly that explicit
        // selection. Example: three enabled options with no selected attribute and index 0 give
        // previous 0, but the explicit count is 0, not 1, so option 0 gets the attribute and the
        // method returns true.
        if (previous == safeIndex && hasExplicitSingleSelection(options, safeIndex)) return false;
        // Every option is written, so afterwards at most one carries the selected attribute.
        for (int candidate = 0; candidate < options.size(); candidate++) {
            setSelected(options.get(candidate), candidate == safeIndex);
        }
        document.invalidateStyles();
        document.invalidateText(select);
        if (dispatchEvents) fireValueEvents(select);
        return true;
    }

    public boolean selected(UiElement option) {
        requireOption(option);
        // Any attribute value except a case-insensitive "false" counts as selected, including the
        // empty value that setSelected writes.
        return option.hasAttribute("selected")
                && !"false".equalsIgnoreCase(option.attribute("selected"));
    }

    public void setSelected(UiElement option, boolean selected) {
        requireOption(option);
        if (selected) option.setAttribute("selected", "");
        else option.removeAttribute("selected");
    }

    public List<SelectOptionSnapshot> selectOptions(UiElement select) {
        requireSelect(select);
        // The bounded list makes an oversized select throw FormLimitException; the selected flag
        // comes from selectedIndex, so an implicit selection is marked as well.
        List<UiElement> options = boundedOptions(select);
        int selectedIndex = selectedIndex(select);
        ArrayList<SelectOptionSnapshot> snapshots = new ArrayList<>(options.size());
        for (int index = 0; index < options.size(); index++) {
            UiElement option = options.get(index);
            snapshots.add(new SelectOptionSnapshot(
                    optionLabel(option), optionValue(option),
                    effectivelyDisabled(option), index == selectedIndex));
        }
        return List.copyOf(snapshots);
    }

    /**
     * Selects an option by its presented index after all view/model bounds and disabled checks.
     */
    public boolean selectOptionAt(UiElement select, int index) {
        // Dispatches input and change events when the selection changes.
        return selectOptionAt(select, index, true);
    }

    /**
     * Selects an option by index and closes the select popup.
     */
    public boolean selectOptionAt(
            UiElement select,
            int index,
            boolean dispatchEvents) {
        requireSelect(select);
        List<UiElement> options = boundedOptions(select);
        // The index is checked against the bounded list, which throws before any change when the
        // select exceeds maxOptionsPerSelect.
        if (index < 0 || index >= options.size()) return false;
        UiElement option = options.get(index);
        if (effectivelyDisabled(option)) return false;
        boolean changed = setSelectedIndex(select, index, dispatchEvents);
        // The popup closes even when the selection did not change or events were suppressed.
        closeSelect(select);
        return changed;
    }

    public SelectState openSelect(UiElement select) {
        requireSelect(select);
        // A disabled select reports its current state without opening or closing anything.
        if (effectivelyDisabled(select)) return selectState(select);
        List<UiElement> options = boundedOptions(select);
        boolean closedAnother = false;
        // Opening is exclusive: every other open popup is closed first.
        for (Map.Entry<UiElement, MutableSelectState> entry : openSelects.entrySet()) {
            if (entry.getKey() != select && entry.getValue().open) {
                entry.getValue().open = false;
                closedAnother = true;
            }
        }
        MutableSelectState state = openSelects.computeIfAbsent(select,
                ignored -> new MutableSelectState());
        boolean previousOpen = state.open;
        int previousHighlighted = state.highlighted;
        int previousWindow = state.windowStart;
        state.open = true;
        // The highlight always restarts at the current selection, explicit or implicit, and falls
        // back to a forward scan for an enabled option when there is none.
        state.highlighted = selectedIndex(select);
        if (state.highlighted < 0) state.highlighted = nextEnabled(options, -1, 1, false);
        // The window scrolls so the highlighted row is visible before the paint comparison.
        reveal(state, options.size());
        invalidateSelectPaintIfChanged(
                state, previousOpen, previousHighlighted, previousWindow);
        // Closing another popup changes paint outside this select's own state, so it needs its own
        // invalidation.
        if (closedAnother) document.invalidatePaint();
        return state.snapshot(options.size(), limits.visibleOptions());
    }

    public boolean closeSelect(UiElement select) {
        requireSelect(select);
        MutableSelectState state = openSelects.get(select);
        // Closing keeps the state entry and returns false when the popup was not open.
        if (state == null || !state.open) return false;
        state.open = false;
        document.invalidatePaint();
        return true;
    }

    public SelectState selectState(UiElement select) {
        requireSelect(select);
        MutableSelectState state = openSelects.get(select);
        // An untracked select reports closed, highlighted at the current selection, with window 0,
        // and no state entry is created.
        return state == null
                ? new SelectState(
                        false, selectedIndex(select), 0, options(select).size(),
                        limits.visibleOptions())
                : state.snapshot(options(select).size(), limits.visibleOptions());
    }

    public boolean handleSelectKey(UiElement select, SelectKey key) {
        requireSelect(select);
        Objects.requireNonNull(key, "key");
        MutableSelectState state = openSelects.get(select);
        // While closed, ENTER, SPACE, UP and DOWN open the popup and are consumed; other keys
        // return false, so the caller can pass them on.
        if (state == null || !state.open) {
            if (key == SelectKey.ENTER || key == SelectKey.SPACE
                    || key == SelectKey.DOWN || key == SelectKey.UP) {
                openSelect(select);
                return true;
            }
            return false;
        }
        // The bounded list may throw FormLimitException before any key takes effect.
        List<UiElement> options = boundedOptions(select);
        switch (key) {
            case ESCAPE -> {
                closeSelect(select);
                return true;
            }
            case ENTER, SPACE -> {
                // ENTER and SPACE commit the highlighted option, which selectOption ignores if it
                // is disabled; the popup closes either way.
                if (state.highlighted >= 0 && state.highlighted < options.size()) {
                    selectOption(select, options.get(state.highlighted), true);
                }
                closeSelect(select);
                return true;
            }
            default -> {
            }
        }
        int previousHighlighted = state.highlighted;
        int previousWindow = state.windowStart;
        // ESCAPE, ENTER and SPACE have already returned in the first switch, so only navigation
        // keys reach this one.
        switch (key) {
            // HOME scans forward from before the start and END backward from past the end, with no
            // wrap, landing on the first or last enabled option.
            case HOME -> state.highlighted = nextEnabled(options, -1, 1, false);
            case END -> state.highlighted = nextEnabled(options, options.size(), -1, false);
            // UP and DOWN wrap around. Example: five enabled options with highlight 4 and DOWN
            // make candidate 5, which wraps to 0.
            case UP -> state.highlighted = nextEnabled(
                    options, state.highlighted, -1, true);
            case DOWN -> state.highlighted = nextEnabled(
                    options, state.highlighted, 1, true);
            // Page keys jump by visibleOptions, clamp to the ends, then walk on in the same
            // direction past disabled options.
            case PAGE_UP -> state.highlighted = movePage(
                    options, state.highlighted, -limits.visibleOptions());
            case PAGE_DOWN -> state.highlighted = movePage(
                    options, state.highlighted, limits.visibleOptions());
            default -> throw new IllegalStateException("Unhandled select key " + key);
        }
        // After moving, the window follows the highlight, and paint is invalidated only when
        // something changed.
        reveal(state, options.size());
        invalidateSelectPaintIfChanged(
                state, true, previousHighlighted, previousWindow);
        return true;
    }

    /** Scrolls an open select by one item row; {@code direction} is sign-normalized. */
    public boolean scrollSelect(UiElement select, int direction) {
        requireSelect(select);
        if (direction == 0) return false;
        MutableSelectState state = openSelects.get(select);
        if (state == null || !state.open) return false;
        // Only the window moves, not the highlight, so the highlight can scroll out of view until
        // the next reveal.
        int optionCount = boundedOptions(select).size();
        // Example: 20 options and 8 visible rows give a maximum start of 12; from 12, a direction
        // of 5 becomes +1, clamps back to 12, and the method returns false.
        int maximum = Math.max(0, optionCount - limits.visibleOptions());
        int next = Math.max(0, Math.min(maximum,
                state.windowStart + Integer.signum(direction)));
        if (next == state.windowStart) return false;
        state.windowStart = next;
        document.invalidatePaint();
        return true;
    }

    public boolean selectOption(
            UiElement select,
            UiElement option,
            boolean dispatchEvents) {
        requireSelect(select);
        requireOption(option);
        // The full option list is searched; an option that is not a descendant of this select
        // yields false with no change.
        List<UiElement> options = options(select);
        int index = options.indexOf(option);
        if (index < 0 || effectivelyDisabled(option)) return false;
        return setSelectedIndex(select, index, dispatchEvents);
    }

    public Snapshot snapshot() {
        requireOpen();
        int open = 0;
        // Selects that have popup state but no default are added to the count, so trackedControls
        // is never below trackedSelects, which the Snapshot constructor requires.
        int tracked = defaults.size();
        for (Map.Entry<UiElement, MutableSelectState> entry : openSelects.entrySet()) {
            if (!defaults.containsKey(entry.getKey())) tracked++;
            if (entry.getValue().open) open++;
        }
        return new Snapshot(tracked, openSelects.size(), open);
    }

    @Override
    public void close() {
        // Calling close again is a no-op; clearing both maps releases every element reference, and
        // the document itself is left as is.
        if (closed) return;
        closed = true;
        defaults.clear();
        openSelects.clear();
    }

    private UiValidity calculateValidity(UiElement control) {
        // Non-controls, disabled controls and button-like types always count as valid.
        if (!isControl(control) || !willValidate(control)) return UiValidity.validState();
        String type = controlType(control);
        String value = value(control);
        boolean valueMissing = false, tooShort = false, tooLong = false;
        boolean underflow = false, overflow = false, stepMismatch = false;
        boolean patternMismatch = false, badInput = false;

        // For required controls, a checkbox must be checked, a radio needs any checked radio in
        // its group, and any other control needs non-blank text, so whitespace alone counts as
        // missing.
        if (control.hasAttribute("required")) {
            if ("checkbox".equals(type)) valueMissing = !checked(control);
            else if ("radio".equals(type)) valueMissing = !radioGroupChecked(control);
            else valueMissing = value.isBlank();
        }
        Integer minLength = integerAttribute(control, "minlength");
        Integer maxLength = integerAttribute(control, "maxlength");
        // Lengths count code points, so a supplementary character counts as one. Example:
        // minlength 3 and value "ab" set tooShort, but an empty value is never tooShort.
        int codePoints = value.codePointCount(0, value.length());
        tooShort = !value.isEmpty() && minLength != null && codePoints < minLength;
        tooLong = maxLength != null && codePoints > maxLength;

        if (("number".equals(type) || "range".equals(type)) && !value.isBlank()) {
            Double number = number(value);
            // Unparseable text, NaN or infinity sets badInput and skips the range and step checks.
            if (number == null || !Double.isFinite(number)) {
                badInput = true;
            } else {
                Double minimum = doubleAttribute(control, "min");
                Double maximum = doubleAttribute(control, "max");
                underflow = minimum != null && number < minimum;
                overflow = maximum != null && number > maximum;
                String rawStep = control.attribute("step").trim();
                if (!rawStep.isEmpty() && !"any".equalsIgnoreCase(rawStep)) {
                    Double step = number(rawStep);
                    if (step != null && step > 0.0d) {
                        // Steps are measured from min, or from 0 when min is absent or
                        // unparseable. Example: min 1, step 0.5 and value 2.2 give quotient 2.4,
                        // which is 0.4 from 2, so stepMismatch is set; 2.5 gives exactly 3.
                        double base = minimum == null ? 0.0d : minimum;
                        double quotient = (number - base) / step;
                        // The 1e-7 tolerance absorbs binary rounding, such as 0.3 against a step
                        // of 0.1.
                        stepMismatch = Math.abs(quotient - Math.rint(quotient)) > 1.0e-7d;
                    }
                }
            }
        }

        String rawPattern = control.attribute("pattern");
        // The pattern must match the whole value and is compiled again on each call; empty values
        // are never checked against it.
        if (!value.isEmpty() && !rawPattern.isEmpty()
                && rawPattern.length() <= MAX_PATTERN_LENGTH) {
            try {
                patternMismatch = !Pattern.compile(rawPattern).matcher(value).matches();
            } catch (PatternSyntaxException ignored) {
                // A malformed authoring regexp must not disable unrelated constraints.
            }
        }
        // When several flags are set, only the first in this fixed order names the message; the
        // empty key goes with no flags set.
        String messageKey = valueMissing ? "renrenix.ui.validation.value_missing"
                : tooShort ? "renrenix.ui.validation.too_short"
                : tooLong ? "renrenix.ui.validation.too_long"
                : underflow ? "renrenix.ui.validation.range_underflow"
                : overflow ? "renrenix.ui.validation.range_overflow"
                : stepMismatch ? "renrenix.ui.validation.step_mismatch"
                : patternMismatch ? "renrenix.ui.validation.pattern_mismatch"
                : badInput ? "renrenix.ui.validation.bad_input" : "";
        return new UiValidity(valueMissing, tooShort, tooLong, underflow, overflow,
                stepMismatch, patternMismatch, badInput, messageKey);
    }

    /**
     * A group is every radio in the document with the same non-blank name and the same form owner;
     * an unnamed radio is a group of one.
     */
    private boolean radioGroupChecked(UiElement radio) {
        String name = radio.attribute("name");
        if (name.isBlank()) return checked(radio);
        Optional<UiElement> form = formOwner(radio);
        for (UiElement candidate : document.elements()) {
            if ("input".equals(candidate.tagName()) && "radio".equals(controlType(candidate))
                    && name.equals(candidate.attribute("name"))
                    && sameIdentity(formOwner(candidate), form) && checked(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Peers in the same name and form group are unchecked first, then this radio is checked; an
     * unnamed radio is simply checked.
     */
    private void selectRadio(UiElement radio) {
        String name = radio.attribute("name");
        Optional<UiElement> form = formOwner(radio);
        if (!name.isBlank()) {
            for (UiElement candidate : document.elements()) {
                if (candidate != radio && "input".equals(candidate.tagName())
                        && "radio".equals(controlType(candidate))
                        && name.equals(candidate.attribute("name"))
                        && sameIdentity(formOwner(candidate), form)) {
                    setChecked(candidate, false);
                }
            }
        }
        setChecked(radio, true);
    }

    private void fireValueEvents(UiElement target) {
        // Input fires before change; both bubble and are not cancelable, so the sink's answers are
        // ignored.
        events.dispatch(target, new FormEvent("input", true, false));
        events.dispatch(target, new FormEvent("change", true, false));
    }

    /**
     * A select stores only its selected index, including an implicit first-enabled selection;
     * other controls store value and checked flag through ValueAccess.
     */
    private DefaultState captureDefault(UiElement control) {
        if ("select".equals(control.tagName()))
            return new DefaultState("", false, selectedIndex(control));
        return new DefaultState(value(control), checkedWithoutOpenCheck(control), -1);
    }

    private void restoreDefault(UiElement control) {
        DefaultState state = defaults.get(control);
        if (state == null) return;
        if ("select".equals(control.tagName())) {
            // A select is restored by stored position rather than option identity, without events;
            // a disabled target option leaves the selection unchanged.
            setSelectedIndex(control, state.selectedIndex, false);
        } else {
            // Writes go straight through ValueAccess with no input or change events and no text
            // invalidation.
            values.writeValue(control, state.value);
            values.writeChecked(control, state.checked);
        }
        // The invalid flag is cleared without a restyle of its own; reset requests one after all
        // controls are restored.
        control.setInvalid(false);
    }

    /**
     * Used during default capture, where the checked flag is read through ValueAccess without the
     * open-state check.
     */
    private boolean checkedWithoutOpenCheck(UiElement control) {
        return values.readChecked(control);
    }

    private List<UiElement> controls(UiElement form) {
        ArrayList<UiElement> result = new ArrayList<>();
        for (UiElement candidate : form.descendants()) {
            // Only descendants whose nearest form ancestor is this form count, so controls in a
            // nested form belong to the inner form.
            if (isControl(candidate) && formOwner(candidate).orElse(null) == form) {
                result.add(candidate);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Collects option elements at any depth below the select, in the order descendants() returns
     * them.
     */
    private static List<UiElement> options(UiElement select) {
        ArrayList<UiElement> result = new ArrayList<>();
        for (UiElement element : select.descendants()) {
            if ("option".equals(element.tagName())) result.add(element);
        }
        return List.copyOf(result);
    }

    private List<UiElement> boundedOptions(UiElement select) {
        List<UiElement> options = options(select);
        // Throws rather than truncating, so the popup's view and its indexes always cover the same
        // options.
        if (options.size() > limits.maxOptionsPerSelect()) {
            throw new FormLimitException("Select option limit exceeded");
        }
        return options;
    }

    private static String optionLabel(UiElement option) {
        // The label attribute wins when present, even if empty; otherwise the text content is
        // used.
        return option.hasAttribute("label")
                ? option.attribute("label") : option.textContent();
    }

    private static String optionValue(UiElement option) {
        return option.hasAttribute("value")
                ? option.attribute("value") : option.textContent();
    }

    private static Optional<UiElement> formOwner(UiElement element) {
        // A form owns itself; otherwise the nearest form ancestor decides ownership.
        if ("form".equals(element.tagName())) return Optional.of(element);
        return ancestor(element, "form");
    }

    private static Optional<UiElement> ancestor(UiElement element, String tag) {
        for (UiElement parent = element.parent(); parent != null; parent = parent.parent()) {
            if (tag.equals(parent.tagName())) return Optional.of(parent);
        }
        return Optional.empty();
    }

    private static boolean effectivelyDisabled(UiElement element) {
        // Walks up to the root, so disabling a select or any container also disables its options
        // and controls.
        for (UiElement current = element; current != null; current = current.parent()) {
            if (current.disabled()
                    || "true".equalsIgnoreCase(current.attribute("aria-disabled"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isControl(UiElement element) {
        return CONTROL_TAGS.contains(element.tagName());
    }

    private static boolean willValidate(UiElement element) {
        if (effectivelyDisabled(element)) return false;
        String type = controlType(element);
        // Hidden, button, submit and reset types and every button element are excluded from
        // validation.
        return !Set.of("hidden", "button", "submit", "reset").contains(type)
                && !"button".equals(element.tagName());
    }

    private static String controlType(UiElement element) {
        // The type is trimmed and lower-cased; a missing type means submit for button elements and
        // text for any other tag, including select and textarea.
        String raw = element.attribute("type").trim().toLowerCase(Locale.ROOT);
        if (!raw.isEmpty()) return raw;
        return "button".equals(element.tagName()) ? "submit" : "text";
    }

    private static boolean hasExplicitSingleSelection(List<UiElement> options, int index) {
        int selected = 0;
        for (int candidate = 0; candidate < options.size(); candidate++) {
            // Counts attribute presence whatever its value. The result is true only when exactly
            // the option at index has the attribute, or none do when index is -1.
            if (options.get(candidate).hasAttribute("selected")) {
                selected++;
                if (candidate != index) return false;
            }
        }
        return selected == (index < 0 ? 0 : 1);
    }

    private int nextEnabled(
            List<UiElement> options,
            int from,
            int direction,
            boolean wrap) {
        // Steps up to size times in the given direction, skipping disabled options. Without wrap,
        // leaving the list returns from if it is a valid index, else -1; with wrap the scan
        // continues from the other end, and an unsuccessful scan returns from.
        if (options.isEmpty()) return -1;
        int candidate = from;
        for (int count = 0; count < options.size(); count++) {
            candidate += direction;
            if (candidate < 0 || candidate >= options.size()) {
                if (!wrap) return from >= 0 && from < options.size() ? from : -1;
                candidate = candidate < 0 ? options.size() - 1 : 0;
            }
            if (!effectivelyDisabled(options.get(candidate))) return candidate;
        }
        return from;
    }

    private int movePage(List<UiElement> options, int from, int delta) {
        if (options.isEmpty()) return -1;
        // Example: highlight 3 and PAGE_UP with 8 rows clamp to 0; if option 0 is disabled the
        // walk goes to -1, leaving the list, so the highlight stays at 3.
        int candidate = Math.max(0, Math.min(options.size() - 1, from + delta));
        int direction = delta < 0 ? -1 : 1;
        while (candidate >= 0 && candidate < options.size()
                && effectivelyDisabled(options.get(candidate))) {
            candidate += direction;
        }
        return candidate >= 0 && candidate < options.size() ? candidate : from;
    }

    private void reveal(MutableSelectState state, int optionCount) {
        // Scrolls only as far as needed. Example: 8 rows, 20 options, window 0 and highlight 10
        // make the start 3, showing rows 3 to 10; a highlight of -1 pulls the start to -1, which
        // the final clamp raises to 0.
        if (state.highlighted < state.windowStart) state.windowStart = state.highlighted;
        int lastVisible = state.windowStart + limits.visibleOptions() - 1;
        if (state.highlighted > lastVisible) {
            state.windowStart = state.highlighted - limits.visibleOptions() + 1;
        }
        state.windowStart = Math.max(0, Math.min(
                Math.max(0, optionCount - limits.visibleOptions()), state.windowStart));
    }

    private void invalidateSelectPaintIfChanged(
            MutableSelectState state,
            boolean previousOpen,
            int previousHighlighted,
            int previousWindow) {
        // Repaints only when open state, highlight or window actually changed.
        if (state.open != previousOpen
                || state.highlighted != previousHighlighted
                || state.windowStart != previousWindow) {
            document.invalidatePaint();
        }
    }

    private static Integer integerAttribute(UiElement element, String name) {
        try {
            String value = element.attribute(name);
            // Blank or non-integer text means no constraint; parseInt does not trim, so
            // surrounding spaces also give null, and negative values are raised to 0.
            return value.isBlank() ? null : Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Double doubleAttribute(UiElement element, String name) {
        return number(element.attribute(name));
    }

    private static Double number(String raw) {
        try {
            // Trims before parsing, so Java double syntax such as "1e3", "NaN" or "Infinity" is
            // accepted; callers reject non-finite results.
            return raw == null || raw.isBlank() ? null : Double.parseDouble(raw.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static boolean sameIdentity(Optional<UiElement> left, Optional<UiElement> right) {
        // Two empty owners compare equal, so form-less radios with one name group together across
        // the document.
        return left.orElse(null) == right.orElse(null);
    }

    private static Set<UiElement> identitySet(List<UiElement> values) {
        Set<UiElement> result = Collections.newSetFromMap(new IdentityHashMap<>());
        result.addAll(values);
        return result;
    }

    /**
     * The closed check runs first, so a closed controller reports IllegalStateException even when
     * the element is wrong.
     */
    private void requireForm(UiElement form) {
        requireOpen();
        if (form == null || !"form".equals(form.tagName())) {
            throw new IllegalArgumentException("Expected a form element");
        }
    }

    private void requireSelect(UiElement select) {
        requireOpen();
        if (select == null || !"select".equals(select.tagName())) {
            throw new IllegalArgumentException("Expected a select element");
        }
    }

    private void requireOption(UiElement option) {
        requireOpen();
        if (option == null || !"option".equals(option.tagName())) {
            throw new IllegalArgumentException("Expected an option element");
        }
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("Form controller is closed");
    }

    /** Reads and writes control values and checked state; the defaults use attributes. */
    public interface ValueAccess {
        /**
         * Uses every default method, storing values and checked flags as attributes.
         */
        ValueAccess ATTRIBUTES = new ValueAccess() {};

        default String readValue(UiElement element) {
            return element.attribute("value");
        }

        default void writeValue(UiElement element, String value) {
            // A null value is written as the empty string, so readValue later returns empty rather
            // than null.
            element.setAttribute("value", Objects.requireNonNullElse(value, ""));
        }

        default boolean readChecked(UiElement element) {
            // Any attribute value except a case-insensitive "false" counts as checked.
            return element.hasAttribute("checked")
                    && !"false".equalsIgnoreCase(element.attribute("checked"));
        }

        default void writeChecked(UiElement element, boolean checked) {
            if (checked) element.setAttribute("checked", "");
            else element.removeAttribute("checked");
        }
    }

    /** Bridges form activation to the host DOM/event system. */
    @FunctionalInterface
    public interface EventSink {
        /**
         * Accepts every event, so submit and reset are never canceled by it.
         */
        EventSink NONE = (target, event) -> true;

        /** Returns false when a cancelable submit/reset event is prevented. */
        boolean dispatch(UiElement target, FormEvent event);
    }

    public record FormEvent(String type, boolean bubbles, boolean cancelable) {
        public FormEvent {
            // The type must be non-null; bubbling and cancelability are fixed by the caller.
            type = Objects.requireNonNull(type, "type");
        }
    }

    public record SelectOptionSnapshot(
            String label, String value, boolean disabled, boolean selected) {
        public SelectOptionSnapshot {
            // Null label or value becomes the empty string, so renderers need no null checks.
            label = Objects.requireNonNullElse(label, "");
            value = Objects.requireNonNullElse(value, "");
        }
    }

    /**
     * highlightedIndex is -1 when no enabled option can be highlighted; windowStart is the first
     * visible row.
     */
    public record SelectState(
            boolean open,
            int highlightedIndex,
            int windowStart,
            int optionCount,
            int visibleOptions) {
    }

    public record Snapshot(int trackedControls, int trackedSelects, int openSelects) {
        public Snapshot {
            // Counts must be non-negative and nested: open selects within tracked selects, and
            // tracked selects within tracked controls.
            if (trackedControls < 0 || trackedSelects < 0 || openSelects < 0
                    || trackedSelects > trackedControls || openSelects > trackedSelects) {
                throw new IllegalArgumentException("Invalid form snapshot counts");
            }
        }
    }

    public record Limits(
            int maxControls,
            int maxOptionsPerSelect,
            int visibleOptions) {
        public Limits {
            // Every limit must be at least 1, and the popup cannot show more rows than a select
            // may hold. The defaults are 2,048 controls, 512 options per select and 8 visible
            // rows.
            if (maxControls < 1 || maxOptionsPerSelect < 1
                    || visibleOptions < 1 || visibleOptions > maxOptionsPerSelect) {
                throw new IllegalArgumentException("Invalid form limits");
            }
        }

        public static Limits defaults() {
            return new Limits(2_048, 512, 8);
        }
    }

    /**
     * Unchecked; thrown by synchronizeControls when controls exceed maxControls and by bounded
     * option reads when a select exceeds its option limit.
     */
    public static final class FormLimitException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        public FormLimitException(String message) {
            super(message);
        }
    }

    public enum SelectKey {
        UP, DOWN, HOME, END, PAGE_UP, PAGE_DOWN, ENTER, SPACE, ESCAPE
    }

    public enum Activation {
        /**
         * CANCELED covers both a failed validation and a prevented submit or reset event.
         */
        IGNORED, VALUE_CHANGED, SELECT_OPENED, SUBMITTED, RESET, CANCELED
    }

    /**
     * Non-select controls store -1 as the index; selects store an empty value and false for
     * checked.
     */
    private record DefaultState(String value, boolean checked, int selectedIndex) {
    }

    private static final class MutableSelectState {
        private boolean open;
        /**
         * Starts at -1 until the first open sets it from the current selection.
         */
        private int highlighted = -1;
        private int windowStart;

        private SelectState snapshot(int optionCount, int visibleOptions) {
            return new SelectState(
                    open, highlighted, windowStart, optionCount, visibleOptions);
        }
    }
}
