/*
 * Moves a shape's border weight and color from their start values to their end values as animation
 * progress goes from 0 to 1.
 */
package app.crop;

import app.animation.AnimationTrack;

public final class BorderTransition extends AnimationTrack.Updater {

	public final ShapeView target;
	public final float fromWeight;
	public final float toWeight;
	public final int fromColor;
	public final int toColor;
	
	@Override
	public final boolean update(float progress) {
		// The weight is not clamped, e.g. 2 to 4 at progress 0.5 gives 3, and progress past 1
		// extrapolates.
		this.target.setBorderWeight(this.fromWeight + progress * (this.toWeight - this.fromWeight));
		// Only the color fraction is clamped to 0..1, so an overshooting progress holds the end
		// color.
		Object color = this.target.argbEvaluator.evaluate(Math.max(0F, Math.min(progress, 1F)), fromColor, toColor);
		this.target.setBorderColor(((Integer) color).intValue());
		return true;
	}

	public BorderTransition(ShapeView target, float fromWeight, float toWeight, int fromColor, int toColor) {
		this.target = target;
		this.fromWeight = fromWeight;
		this.toWeight = toWeight;
		this.fromColor = fromColor;
		this.toColor = toColor;
	}
}
