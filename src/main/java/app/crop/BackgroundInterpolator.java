/*
 * Blends a view's background between two background maps at animation progress t and pushes the
 * blended map to the view on every frame. The kind of background is chosen in this order: linear
 * if both states have a "linear" entry, else radial if both have "radial", else solid. So a linear
 * start paired with a radial end falls through to the solid branch. Numeric fields follow from +
 * (to - from) * t, while gradient stops and colors are blended by GradientInterpolator. update
 * returns true on every call.
 */
package app.crop;

import app.animation.AnimationTrack;
import app.core.GradientInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class BackgroundInterpolator extends AnimationTrack.Updater {
	
	public final ShadowLayout view;
	/**
	 * Background maps keyed by kind ("linear", "radial" or "solid"), each holding that kind's
	 * parameter map.
	 */
	public final Map startState;
	public final Map endState;
	
	@Override
	public final boolean update(float t) {
		HashMap background = new HashMap();
		if (this.startState.containsKey("linear") && this.endState.containsKey("linear")) {
			Map from = (Map) this.startState.get("linear");
			Map to = (Map) this.endState.get("linear");
			HashMap newState = new HashMap();
			double angle = ((Number) from.get("angle")).doubleValue();
			// Angle blend example: from 0 to 90 at t = 0.5 gives 45.
			newState.put("angle", (((Number) to.get("angle")).doubleValue() - angle) * t + angle);
			newState.put("entries", GradientInterpolator.interpolateEntries((ArrayList) from.get("entries"),
					(ArrayList) to.get("entries"), t));
			background.put("linear", newState);
		} else if (this.startState.containsKey("radial") && this.endState.containsKey("radial")) {
			Map from = (Map) this.startState.get("radial");
			Map to = (Map) this.endState.get("radial");
			HashMap newState = new HashMap();
			double sx = ((Number) from.get("startX")).doubleValue();
			double ex = ((Number) to.get("startX")).doubleValue();
			double progress = t;
			// The start point and size use the same linear formula, e.g. startX 0.2 to 0.6 at
			// progress 0.5 gives 0.4.
			newState.put("startX", (ex - sx) * progress + sx);
			double sy = ((Number) from.get("startY")).doubleValue();
			newState.put("startY", (((Number) to.get("startY")).doubleValue() - sy) * progress + sy);
			double size = ((Number) from.get("size")).doubleValue();
			newState.put("size", (((Number) to.get("size")).doubleValue() - size) * progress + size);
			newState.put("entries", GradientInterpolator.interpolateEntries((ArrayList) from.get("entries"),
					(ArrayList) to.get("entries"), t));
			background.put("radial", newState);
		} else {
			// Either state may lack a "solid" entry. The missing side then takes
			// GradientInterpolator.emptyColor(), so the color fades in from it or out to it.
			Map from = (Map) this.startState.get("solid");
			Map to = (Map) this.endState.get("solid");
			HashMap newState = new HashMap();
			newState.put("rgba",
					GradientInterpolator.interpolateColor(from != null ? (Map) from.get("rgba") : GradientInterpolator.emptyColor(),
							to != null ? (Map) to.get("rgba") : GradientInterpolator.emptyColor(), t));
			background.put("solid", newState);
		}
		// A new map is built each frame and handed to the view, so it never mutates the caller's
		// start or end maps.
		this.view.setBackground(background);
		
		return true;
	}

	public BackgroundInterpolator(ShadowLayout view, Map startState, Map endState) {
		this.view = view;
		this.startState = startState;
		this.endState = endState;
	}

}
