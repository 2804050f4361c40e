/*
 * Drives CSS transitions and keyframe animations for UI elements and publishes per-element visual
 * values. Each call to update visits the given elements, fetches or reuses their computed style,
 * and hands it to a per-element ElementTrack. The track first advances running transitions and
 * then, when the style reference changed, starts new transitions toward the new values. Finally it
 * compiles a keyframe AnimationRun if needed. Results are written into a reused AnimatedProperties
 * object that properties() exposes, so callers read it after update. A clock sample that never
 * moves backwards and three change flags decide whether update does any work at all.
 */
package fr.renrenix.rp.client.ui.engine.animation;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.css.ResolvedStyles;
import fr.renrenix.rp.client.ui.engine.css.StyleSheet;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.render.CssBorderPaint;
import fr.renrenix.rp.client.ui.engine.render.CssColor;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Gere les transitions et animations CSS du moteur.
 *
 * <p>Une piste est conservee par objet {@link UiElement}. Les transitions couvrent
 * {@code opacity}, {@code transform} et les couleurs de fond, de texte et de bordure.
 * Les animations nommees sont compilees a partir de leurs keyframes.</p>
 */
public final class AnimationEngine implements AutoCloseable {
    private final AnimationClock clock;
    /**
     * Keyed by object identity, so two elements that are equal under equals still get separate
     * tracks. Entries stay until detach or clear, even for elements that later stop being passed
     * to update.
     */
    private final IdentityHashMap<UiElement, ElementTrack> tracks = new IdentityHashMap<>();

    /**
     * Requested level; update compares it with appliedEffectsLevel, so a change alone makes the
     * next update run.
     */
    private UiEffectsLevel effectsLevel;
    /**
     * Compared by reference in update: a new ResolvedStyles instance counts as changed even if its
     * contents are identical.
     */
    private ResolvedStyles previousResolvedStyles;
    /**
     * Level used by the last update that ran; null after clear, so the next update never takes the
     * early return.
     */
    private UiEffectsLevel appliedEffectsLevel;
    /**
     * True when any visited track still had a running transition or an unfinished animation at the
     * end of the last update.
     */
    private boolean temporalWorkPending;
    /**
     * Highest clock value seen so far; only meaningful while hasTime is true.
     */
    private long lastTime;
    private boolean hasTime;

    public AnimationEngine(final AnimationClock clock) {
        // Defaults to full effects.
        this(clock, UiEffectsLevel.FULL);
    }

    public AnimationEngine(final AnimationClock clock, final UiEffectsLevel effectsLevel) {
        this.clock = Objects.requireNonNull(clock, "clock");
        this.effectsLevel = Objects.requireNonNull(effectsLevel, "effectsLevel");
    }

    public UiEffectsLevel effectsLevel() {
        return effectsLevel;
    }

    /** Change le niveau d'effets sans perdre les valeurs courantes. */
    public void setEffectsLevel(final UiEffectsLevel effectsLevel) {
        // Running transitions are not restarted; they pick up the new level when their progress is
        // next computed.
        this.effectsLevel = Objects.requireNonNull(effectsLevel, "effectsLevel");
    }

    /**
     * Avance les elements fournis. Ne fait rien si ni les styles, ni le niveau
     * d'effets n'ont change et qu'aucune transition ou animation n'est en cours.
     */
    public void update(final Iterable<? extends UiElement> elements,
                       final ResolvedStyles resolvedStyles,
                       final List<StyleSheet> styleSheets) {
        Objects.requireNonNull(elements, "elements");
        Objects.requireNonNull(resolvedStyles, "resolvedStyles");
        Objects.requireNonNull(styleSheets, "styleSheets");

        // Reference comparison, matching how ElementTrack detects a changed ComputedStyle.
        final boolean stylesChanged = resolvedStyles != previousResolvedStyles;
        final boolean effectsChanged = effectsLevel != appliedEffectsLevel;
        // Skipping here also skips sampling the clock, so outputs stay exactly as last computed.
        if (!stylesChanged && !effectsChanged && !temporalWorkPending) return;

        final long now = monotonicNow();
        boolean nextTemporalWork = false;

        // Only elements in this iterable are advanced, and only they feed temporalWorkPending;
        // tracks of elements left out keep their last output.
        for (final UiElement element : elements) {
            if (element == null) continue;
            ElementTrack track = tracks.get(element);
            if (track == null) {
                track = new ElementTrack();
                tracks.put(element, track);
            }
            // When the styles object is unchanged, the cached style is reused so the track sees
            // the same reference and skips refreshStyle; a brand-new track has no cache and always
            // reads from resolvedStyles.
            final ComputedStyle style = stylesChanged || track.computedStyle == null
                ? resolvedStyles.get(element)
                : track.computedStyle;
            track.update(style, styleSheets, now, effectsLevel);
            nextTemporalWork |= track.hasTemporalWork();
        }

        // Recorded only after the whole loop, so an exception in a track leaves the previous state
        // and the next call retries.
        previousResolvedStyles = resolvedStyles;
        appliedEffectsLevel = effectsLevel;
        temporalWorkPending = nextTemporalWork;
    }

    /** Proprietes visuelles calculees pour cet objet, ou l'identite si aucune piste n'existe. */
    public AnimatedProperties properties(final UiElement element) {
        // Returns the track's own output object, which later updates overwrite in place.
        final ElementTrack track = tracks.get(element);
        return track == null ? AnimatedProperties.identity() : track.output;
    }

    /** Libere la piste d'un element. */
    public boolean detach(final UiElement element) {
        // Null or an untracked element yields false without touching the map.
        return element != null && tracks.remove(element) != null;
    }

    /** Supprime toutes les references et invalide le cache des styles. */
    public void clear() {
        // Resetting previousResolvedStyles and appliedEffectsLevel to null guarantees the next
        // update runs, because update rejects a null resolvedStyles and any level differs from
        // null.
        tracks.clear();
        previousResolvedStyles = null;
        appliedEffectsLevel = null;
        temporalWorkPending = false;
        // Dropping the time baseline lets the next sample start fresh, even if it is lower than
        // lastTime.
        hasTime = false;
        lastTime = 0L;
    }

    public int trackedElementCount() {
        return tracks.size();
    }

    @Override
    public void close() {
        clear();
    }

    /** Temps de l'horloge, sans jamais reculer. */
    private long monotonicNow() {
        // A sample lower than lastTime is ignored; for example, samples 100 then 90 both return
        // 100, so progress never runs backwards.
        final long sampled = clock.nanoTime();
        if (!hasTime) {
            hasTime = true;
            lastTime = sampled;
        } else if (sampled > lastTime) {
            lastTime = sampled;
        }
        return lastTime;
    }

    private static List<StyleSheet.Keyframe> findKeyframes(final String name,
                                                           final List<StyleSheet> styleSheets) {
        // Walks the list from the end so a later sheet's keyframes of the same name win; null
        // sheets are skipped and null means no sheet defines the name.
        for (int index = styleSheets.size() - 1; index >= 0; index--) {
            final StyleSheet sheet = styleSheets.get(index);
            if (sheet == null) continue;
            final List<StyleSheet.Keyframe> frames = sheet.keyframes().get(name);
            // The list reference itself is returned; refreshAnimationSource compares it by
            // identity to detect a different source.
            if (frames != null) return frames;
        }
        return null;
    }

    /**
     * Holds the current, start and target value of every transitioned property plus the active
     * keyframe run for one element; the MotionTransform objects are preallocated and filled by
     * copying.
     */
    private static final class ElementTrack {
        private final AnimatedProperties output = new AnimatedProperties();
        private final MotionTransform currentTransform = new MotionTransform();
        private final MotionTransform startTransform = new MotionTransform();
        private final MotionTransform targetTransform = new MotionTransform();
        private final MotionTransform parsedTransform = new MotionTransform();

        /**
         * Last style applied, compared by reference in update to decide whether refreshStyle runs.
         */
        private ComputedStyle computedStyle;
        /**
         * False until the first refreshStyle, which snaps all values to the style instead of
         * transitioning.
         */
        private boolean initialized;

        private double currentOpacity = 1.0D;
        private double startOpacity = 1.0D;
        private double targetOpacity = 1.0D;
        private boolean opacityTransitioning;
        private long opacityStartedAt;
        private CssMotionParser.MotionTiming opacityTiming;

        private boolean transformTransitioning;
        private long transformStartedAt;
        private CssMotionParser.MotionTiming transformTiming;

        private final ColorTrack backgroundColor = new ColorTrack();
        private final ColorTrack textColor = new ColorTrack();
        private final ColorTrack borderColor = new ColorTrack();

        private CssMotionParser.AnimationConfig animationConfig;
        private List<StyleSheet.Keyframe> animationSource;
        private AnimationRun animationRun;

        private void update(final ComputedStyle style, final List<StyleSheet> styleSheets,
                            final long now, final UiEffectsLevel effectsLevel) {
            // Transitions advance before the style refresh so that a new transition starts from
            // the value reached at this instant.
            advanceTransitions(now, effectsLevel);
            if (computedStyle != style) refreshStyle(style, now, effectsLevel);

            // Runs on every update, not only on style changes, so a different keyframes list
            // reached through styleSheets is picked up.
            refreshAnimationSource(styleSheets, now);
            // Transition values are the base; the animation may then overwrite opacity and
            // transform, while colours only come from transitions.
            output.set(currentOpacity, currentTransform);
            output.setPaintColors(
                backgroundColor.current,
                textColor.current,
                borderColor.current);

            if (animationRun != null) {
                animationRun.render(now, effectsLevel, currentOpacity, currentTransform, output);
            }
        }

        private boolean hasTemporalWork() {
            // A run that is not yet completed, including one still in its delay, keeps the engine
            // updating every call.
            return opacityTransitioning
                || transformTransitioning
                || backgroundColor.transitioning
                || textColor.transitioning
                || borderColor.transitioning
                || animationRun != null && !animationRun.completed();
        }

        private void refreshStyle(final ComputedStyle style, final long now,
                                  final UiEffectsLevel effectsLevel) {
            // Defaults used when the style omits a property: opacity 1, transform none, text
            // colour 0xFFF4F0E8.
            final CssMotionParser.TransitionConfig transitions = CssMotionParser.transition(style);
            final double newOpacity = CssMotionParser.opacity(style.value("opacity", "1"));
            CssMotionParser.transform(style.value("transform", "none"), parsedTransform);
            final int newBackgroundColor = resolvedBackgroundColor(style);
            final int newTextColor = CssColor.parse(style.value("color", "#f4f0e8"), 0xFFF4F0E8);
            final int newBorderColor = CssBorderPaint.baseColor(style);

            if (!initialized) {
                initialized = true;
                // The first style snaps every start, current and target value so nothing animates
                // on first appearance.
                currentOpacity = startOpacity = targetOpacity = newOpacity;
                currentTransform.set(parsedTransform);
                startTransform.set(parsedTransform);
                targetTransform.set(parsedTransform);
                backgroundColor.initialize(newBackgroundColor);
                textColor.initialize(newTextColor);
                borderColor.initialize(newBorderColor);
            } else {
                // Double.compare makes NaN equal to NaN but treats 0.0 and -0.0 as different,
                // which would start a transition.
                if (Double.compare(targetOpacity, newOpacity) != 0) {
                    startOpacityTransition(newOpacity, transitions.opacity(), now, effectsLevel);
                }
                if (!targetTransform.sameValues(parsedTransform)) {
                    startTransformTransition(parsedTransform, transitions.transform(), now, effectsLevel);
                }
                // Colour tracks check for an unchanged target themselves, so these calls are made
                // unconditionally.
                backgroundColor.transitionTo(
                    newBackgroundColor, transitions.backgroundColor(), now, effectsLevel);
                textColor.transitionTo(
                    newTextColor, transitions.color(), now, effectsLevel);
                borderColor.transitionTo(
                    newBorderColor, transitions.borderColor(), now, effectsLevel);
            }

            final CssMotionParser.AnimationConfig newAnimation = CssMotionParser.animation(style);
            // Compared with equals, so restyling with an equal animation config keeps the running
            // animation; a different config drops the run and the next refreshAnimationSource
            // recompiles it starting at now.
            if (!Objects.equals(animationConfig, newAnimation)) {
                animationConfig = newAnimation;
                animationSource = null;
                animationRun = null;
            }
            computedStyle = style;
        }

        private void startOpacityTransition(final double target,
                                            final CssMotionParser.MotionTiming timing,
                                            final long now,
                                            final UiEffectsLevel effectsLevel) {
            // Starts from the current value rather than the old target, so reversing
            // mid-transition continues smoothly from where the value is.
            startOpacity = currentOpacity;
            targetOpacity = target;
            opacityTiming = timing;
            opacityStartedAt = now;
            // Without a timing, without a timeline, or with effects OFF, the value jumps straight
            // to the target.
            opacityTransitioning = timing != null
                && timing.hasTimeline()
                && effectsLevel != UiEffectsLevel.OFF;
            if (!opacityTransitioning) currentOpacity = targetOpacity;
            else advanceOpacity(now, effectsLevel);
        }

        private void startTransformTransition(final MotionTransform target,
                                              final CssMotionParser.MotionTiming timing,
                                              final long now,
                                              final UiEffectsLevel effectsLevel) {
            startTransform.set(currentTransform);
            targetTransform.set(target);
            transformTiming = timing;
            transformStartedAt = now;
            // Same rule as opacity: no timeline or effects OFF makes the transform jump to the
            // target.
            transformTransitioning = timing != null
                && timing.hasTimeline()
                && effectsLevel != UiEffectsLevel.OFF;
            if (!transformTransitioning) currentTransform.set(targetTransform);
            else advanceTransform(now, effectsLevel);
        }

        private void advanceTransitions(final long now, final UiEffectsLevel effectsLevel) {
            if (opacityTransitioning) advanceOpacity(now, effectsLevel);
            if (transformTransitioning) advanceTransform(now, effectsLevel);
            // Colour tracks skip themselves when not transitioning, so no guard is needed here.
            backgroundColor.advance(now, effectsLevel);
            textColor.advance(now, effectsLevel);
            borderColor.advance(now, effectsLevel);
        }

        private void advanceOpacity(final long now, final UiEffectsLevel effectsLevel) {
            final double progress = opacityTiming.progress(now, opacityStartedAt, effectsLevel);
            // Example: start 0.0, target 1.0 and progress 0.25 give 0.25.
            currentOpacity = AnimationEngine.lerp(startOpacity, targetOpacity, progress);
            if (progress >= 1.0D) {
                // Snapping to the exact target avoids any rounding left by the interpolation
                // before the transition is marked finished.
                currentOpacity = targetOpacity;
                opacityTransitioning = false;
            }
        }

        private void advanceTransform(final long now, final UiEffectsLevel effectsLevel) {
            final double progress = transformTiming.progress(now, transformStartedAt, effectsLevel);
            MotionTransform.interpolate(
                startTransform, targetTransform, progress, currentTransform);
            if (progress >= 1.0D) {
                // Copying the target ensures the final transform equals it exactly once progress
                // reaches 1.
                currentTransform.set(targetTransform);
                transformTransitioning = false;
            }
        }

        private void refreshAnimationSource(final List<StyleSheet> styleSheets, final long now) {
            // An inactive config, or zero or negative iterations, removes any run so no keyframe
            // values override the base.
            if (animationConfig == null || !animationConfig.active()
                || animationConfig.iterations() <= 0.0D) {
                animationSource = null;
                animationRun = null;
                return;
            }

            final List<StyleSheet.Keyframe> source =
                findKeyframes(animationConfig.name(), styleSheets);
            // Identity check: the same list keeps the run and its start time, while a different
            // list restarts the animation at now.
            if (source != animationSource) {
                animationSource = source;
                // No keyframes found, or an empty list, leaves the element with transition values
                // only.
                animationRun = source == null || source.isEmpty()
                    ? null
                    : AnimationRun.compile(animationConfig, source, now);
            }
        }

        /**
         * Reads background-color and falls back to the background shorthand when it is blank; a
         * gradient or an unparsable value yields fully transparent 0x00000000.
         */
        private static int resolvedBackgroundColor(final ComputedStyle style) {
            String value = style.value("background-color");
            if (value.isBlank()) value = style.value("background");
            if (value.toLowerCase(Locale.ROOT).contains("gradient(")) return 0x00000000;
            return CssColor.parse(value, 0x00000000);
        }

        /**
         * Transitions one ARGB colour, interpolated through ShapeRenderer.interpolateArgb.
         */
        private static final class ColorTrack {
            private int current;
            private int start;
            private int target;
            private boolean transitioning;
            private long startedAt;
            private CssMotionParser.MotionTiming timing;

            private void initialize(final int value) {
                current = start = target = value;
            }

            private void transitionTo(final int value,
                                      final CssMotionParser.MotionTiming newTiming,
                                      final long now,
                                      final UiEffectsLevel effectsLevel) {
                // An unchanged target keeps any running transition untouched; a new target
                // restarts from the current colour.
                if (target == value) return;
                start = current;
                target = value;
                timing = newTiming;
                startedAt = now;
                // No timing, no timeline or effects OFF makes the colour jump to the target.
                transitioning = timing != null
                    && timing.hasTimeline()
                    && effectsLevel != UiEffectsLevel.OFF;
                if (!transitioning) current = target;
                else advance(now, effectsLevel);
            }

            private void advance(final long now, final UiEffectsLevel effectsLevel) {
                if (!transitioning) return;
                final double progress = timing.progress(now, startedAt, effectsLevel);
                current = ShapeRenderer.interpolateArgb(start, target, progress);
                if (progress >= 1.0D) {
                    current = target;
                    transitioning = false;
                }
            }
        }
    }

    /**
     * A keyframe animation compiled once per source list; startedAt is fixed at compile time and
     * all timing is measured from it.
     */
    private static final class AnimationRun {
        private final CssMotionParser.AnimationConfig config;
        private final CompiledFrame[] frames;
        private final long startedAt;
        private final MotionTransform scratchTransform = new MotionTransform();
        private final boolean animatesOpacity;
        private final boolean animatesTransform;
        /**
         * Recomputed by every iterationProgress call, so it can turn back to false if the effects
         * level changes.
         */
        private boolean completed;

        private AnimationRun(final CssMotionParser.AnimationConfig config,
                             final CompiledFrame[] frames,
                             final long startedAt,
                             final boolean animatesOpacity,
                             final boolean animatesTransform) {
            this.config = config;
            this.frames = frames;
            this.startedAt = startedAt;
            this.animatesOpacity = animatesOpacity;
            this.animatesTransform = animatesTransform;
        }

        /** Fusionne les keyframes consecutives de meme progression en une seule image. */
        private static AnimationRun compile(final CssMotionParser.AnimationConfig config,
                                            final List<StyleSheet.Keyframe> source,
                                            final long startedAt) {
            // Counts runs of consecutive equal progress values; for example, progress values 0, 0,
            // 0.5 and 1 give 3 frames.
            int uniqueFrames = 0;
            double previous = Double.NaN;
            for (final StyleSheet.Keyframe frame : source) {
                if (uniqueFrames == 0 || Double.compare(previous, frame.progress()) != 0) {
                    uniqueFrames++;
                    previous = frame.progress();
                }
            }

            // The merge loop below groups exactly the same runs, so write never exceeds this size.
            final CompiledFrame[] frames = new CompiledFrame[uniqueFrames];
            boolean animatesOpacity = false;
            boolean animatesTransform = false;
            int read = 0;
            int write = 0;
            // Only consecutive keyframes are merged, and within a group a later declaration of the
            // same property overwrites an earlier one.
            while (read < source.size()) {
                final StyleSheet.Keyframe first = source.get(read);
                final double progress = first.progress();
                final CompiledFrame compiledFrame = new CompiledFrame(progress);
                while (read < source.size()
                    && Double.compare(source.get(read).progress(), progress) == 0) {
                    final Map<String, String> declarations = source.get(read).declarations();
                    final String opacity = declarations.get("opacity");
                    if (opacity != null) {
                        compiledFrame.opacity = CssMotionParser.opacity(opacity);
                        compiledFrame.hasOpacity = true;
                        animatesOpacity = true;
                    }
                    final String transform = declarations.get("transform");
                    if (transform != null) {
                        CssMotionParser.transform(transform, compiledFrame.transform);
                        compiledFrame.hasTransform = true;
                        animatesTransform = true;
                    }
                    read++;
                }
                // A frame that declares neither property is still stored, but the samplers skip it
                // because both flags stay false.
                frames[write++] = compiledFrame;
            }
            return new AnimationRun(
                config, frames, startedAt, animatesOpacity, animatesTransform);
        }

        private void render(final long now,
                            final UiEffectsLevel effectsLevel,
                            final double baseOpacity,
                            final MotionTransform baseTransform,
                            final AnimatedProperties output) {
            // Only properties that some frame declares are overwritten; the others keep the
            // transition values already in output.
            final double progress = iterationProgress(now, effectsLevel);
            if (animatesOpacity) {
                output.setOpacity(sampleOpacity(progress, baseOpacity));
            }
            if (animatesTransform) {
                sampleTransform(progress, baseTransform, scratchTransform);
                output.setTransform(scratchTransform);
            }
        }

        private boolean completed() {
            return completed;
        }

        private double iterationProgress(final long now, final UiEffectsLevel effectsLevel) {
            // With effects OFF the animation is treated as finished and shows its final state.
            if (effectsLevel == UiEffectsLevel.OFF) {
                completed = true;
                return finalProgress();
            }

            // Durations are scaled by the effects level; a negative scaled duration is clamped to
            // zero.
            final long duration = Math.max(0L, effectsLevel.scaleNanos(config.durationNanos()));
            final long delay = effectsLevel.scaleNanos(config.delayNanos());
            final double elapsed = (double) now - startedAt - delay;
            // During the delay progress stays 0 and the run counts as not completed, so updates
            // keep running.
            if (elapsed <= 0.0D) {
                completed = false;
                return 0.0D;
            }
            // A zero duration jumps straight to the final state.
            if (duration == 0L) {
                completed = true;
                return finalProgress();
            }

            // Example: duration 1 s, 2.5 iterations and 1.25 s elapsed give 1.25 iterations, so
            // local progress 0.25; at 2.6 s the count exceeds 2.5 and the run completes.
            final double iterations = elapsed / duration;
            // Infinite iterations never reach this branch, so such a run only completes under OFF
            // or a zero duration.
            if (Double.isFinite(config.iterations()) && iterations >= config.iterations()) {
                completed = true;
                return finalProgress();
            }

            completed = false;
            final double local = iterations - Math.floor(iterations);
            return AnimationEngine.clamp(local);
        }

        private double finalProgress() {
            // For a whole number of iterations the final state is the end of the last cycle; for
            // example, 3 gives 1.0 and 2.5 gives 0.5; the 1.0E-12 tolerance absorbs rounding.
            if (!Double.isFinite(config.iterations())) return 1.0D;
            final double fraction = config.iterations() - Math.floor(config.iterations());
            return fraction <= 1.0E-12 ? 1.0D : AnimationEngine.clamp(fraction);
        }

        private double sampleOpacity(final double progress, final double base) {
            // Scans frames in array order: before is the last opacity frame at or below progress,
            // after the first at or above it, where the scan stops.
            int before = -1;
            int after = -1;
            for (int index = 0; index < frames.length; index++) {
                final CompiledFrame frame = frames[index];
                if (!frame.hasOpacity) continue;
                if (frame.progress <= progress) before = index;
                if (frame.progress >= progress) {
                    after = index;
                    break;
                }
            }
            // Missing frames fall back to the base opacity at progress 0 or 1. Example: base 1.0,
            // only frame 0.4 at progress 0.5 and current 0.25 give segment 0.5 before timing is
            // applied.
            final double startValue = before < 0 ? base : frames[before].opacity;
            final double startProgress = before < 0 ? 0.0D : frames[before].progress;
            final double endValue = after < 0 ? base : frames[after].opacity;
            final double endProgress = after < 0 ? 1.0D : frames[after].progress;
            return AnimationEngine.lerp(startValue, endValue,
                segmentProgress(progress, startProgress, endProgress));
        }

        private void sampleTransform(final double progress,
                                     final MotionTransform base,
                                     final MotionTransform output) {
            // Same bracketing search as sampleOpacity, restricted to frames that declare a
            // transform.
            int before = -1;
            int after = -1;
            for (int index = 0; index < frames.length; index++) {
                final CompiledFrame frame = frames[index];
                if (!frame.hasTransform) continue;
                if (frame.progress <= progress) before = index;
                if (frame.progress >= progress) {
                    after = index;
                    break;
                }
            }
            // A missing bracketing frame uses the transition transform at progress 0 or 1; the
            // result goes into the reused scratch object.
            final MotionTransform start = before < 0 ? base : frames[before].transform;
            final double startProgress = before < 0 ? 0.0D : frames[before].progress;
            final MotionTransform end = after < 0 ? base : frames[after].transform;
            final double endProgress = after < 0 ? 1.0D : frames[after].progress;
            MotionTransform.interpolate(
                start, end, segmentProgress(progress, startProgress, endProgress), output);
        }

        private double segmentProgress(final double progress,
                                       final double start,
                                       final double end) {
            // A zero-length segment, such as an exact frame match where before equals after, steps
            // to 1 at its position and so yields that frame's value.
            if (end <= start) return progress < end ? 0.0D : 1.0D;
            // Example: progress 0.5 between frames at 0.2 and 0.8 gives linear 0.5 before the
            // timing curve is applied.
            final double linear = AnimationEngine.clamp((progress - start) / (end - start));
            return config.timing().apply(linear);
        }
    }

    /**
     * One merged keyframe; its opacity and transform count only when the matching flag is set.
     */
    private static final class CompiledFrame {
        private final double progress;
        private final MotionTransform transform = new MotionTransform();
        private double opacity = 1.0D;
        private boolean hasOpacity;
        private boolean hasTransform;

        private CompiledFrame(final double progress) {
            this.progress = progress;
        }
    }

    private static double lerp(final double start, final double end, final double progress) {
        // Clamping prevents extrapolation; for example, start 0.2, end 1.0 and progress 1.5 give
        // 1.0, and progress 0.5 gives 0.6.
        final double safeProgress = AnimationEngine.clamp(progress);
        return start + (end - start) * safeProgress;
    }

    private static double clamp(final double value) {
        // Limits to the range 0 to 1; NaN passes through unchanged because Math.min and Math.max
        // return NaN.
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
