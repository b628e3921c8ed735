/*
 * Touch events move this view. Each move checks which candidate drop targets contain the view's
 * center and fires OBJECT_DRAG_ENTER or OBJECT_DRAG_EXIT script events, and release settles on the
 * best overlapped target or sends the view home. droppedUnits tracks the targets overlapped right
 * now. dropTargetId, together with the target's occupiedBy map, records a settled drop on both
 * sides, and returnToOrigin and resetDrop undo it. While a drag is running, or while dropped with
 * ignoreStatesWhenDropped set, new transforms are stored but not applied.
 */
package app.crop;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.animation.AnimationController;
import app.animation.AnimationTrack;
import com.dratazo.sdk.core.ui.manager.UnitManager;
import element.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Draggable unit that can also be a drop target: dropTargets lists candidate targets, occupiedBy
 * records the draggables currently dropped on this one.
 */
public final class DraggableView extends StackLayerView {

	/**
	 * Negated raw touch-down position, so adding the raw move coordinates gives the finger's
	 * travel since touch down.
	 */
	public float touchOffsetX = 0F;
	public float touchOffsetY = 0F;
	/**
	 * View position captured at touch down; moves are placed relative to it.
	 */
	public float originX = 0F;
	public float originY = 0F;

	public Boolean dragging = Boolean.valueOf(false);
	public ArrayList<String> dropTargets = new ArrayList();
	/**
	 * Ids from dropTargets whose box holds this view's center, kept in the order they were
	 * entered.
	 */
	public ArrayList<String> droppedUnits = new ArrayList();
	/**
	 * Id of the target this view last settled on, or null when it is not dropped.
	 */
	public String dropTargetId = null;
	/**
	 * On a target, proxy ids of draggables settled on it. Its size is compared with maxCount.
	 */
	public HashMap<String, Boolean> occupiedBy = new HashMap();
	public Boolean draggable;
	/**
	 * -1 means no limit, which is the default set by the constructor.
	 */
	public int maxCount;

	/**
	 * With no overlapped target the view returns to its origin. Otherwise overlapped targets are
	 * ranked by MarkerAreaComparator, and the first one wins.
	 */
	public final void onDrop() {
		if (this.droppedUnits.size() != 0) {
			Rect ownBox = this.getBoundingBox();
			int width = ownBox.width();
			int thisArea = ownBox.height() * width;

			// Keep only the targets that are currently overlapped.
			ArrayList<String> overlappedIds = new ArrayList<>();
			// Walks dropTargets, so candidate order follows dropTargets, not the order the overlaps
			// were entered.
			for (String id : this.dropTargets) {
				if (this.droppedUnits.indexOf(id) != -1) {
					overlappedIds.add(id);
				}
			}

			int size = overlappedIds.size();
			// Only a capacity hint. The list ends up holding one view per overlapped id.
			ArrayList topTargets = new ArrayList((int) (size + 5L + size / 10));
			for (String id : overlappedIds) {
				topTargets.add((DraggableView) ((UnitManager) this.manager).getUnit(id));
			}

			Collections.sort(topTargets, new MarkerAreaComparator(this, thisArea));
			// get(0) needs at least one id that is present in both droppedUnits and dropTargets.
			// Each id must resolve to a DraggableView.
			DraggableView topTarget = (DraggableView) topTargets.get(0);
			Rect targetBox = topTarget.getBoundingBox();
			Rect thisBox = this.getBoundingBox();
			Boolean shouldAnimate = Boolean.valueOf(false);
			// When the target does not fully contain this view, the view is moved so the centers
			// line up. Example: target centerX 300, own centerX 250, getX 100 gives left 150.
			if (!targetBox.contains(thisBox)) {
				HashMap destinationTransform = new HashMap();
				destinationTransform.put("left", this.getX() + (targetBox.centerX() - thisBox.centerX()));
				destinationTransform.put("top", this.getY() + (targetBox.centerY() - thisBox.centerY()));
				this.animateTo((Map) destinationTransform, (Runnable) null);
				shouldAnimate = Boolean.valueOf(true);
			}

			// Moving to a different target frees this view's slot in the previous target's
			// occupiedBy.
			String previousTargetId = this.dropTargetId;
			if (previousTargetId != null && !previousTargetId.equals(topTarget.proxyId)) {
				Element previousTarget = ((UnitManager) this.manager).getUnit(this.dropTargetId);
				if (previousTarget instanceof DraggableView) {
					((DraggableView) previousTarget).occupiedBy.remove(this.proxyId);
				}
			}

			this.dropTargetId = topTarget.proxyId;
			// Notification and locking happen only on the first drop onto a given target; dropping
			// again on the same target skips both.
			if (!Boolean.valueOf(topTarget.occupiedBy.containsKey(this.proxyId))) {
				topTarget.occupiedBy.put(this.proxyId, Boolean.valueOf(true));
				Runnable runnable = new DragDropNotifier(this);
				// When a move animation was started, the notice waits 200 ms, the same duration
				// animateTo sets.
				if (shouldAnimate) {
					this.postDelayed(runnable, 200L);
				} else {
					runnable.run();
				}

				// data must hold a Boolean under "lockWhenDropped"; a missing entry fails when
				// unboxed.
				if (((Boolean) this.data.get("lockWhenDropped")).booleanValue()) {
					this.setDraggable(Integer.valueOf(0));
				}
			}
		} else {
			this.returnToOrigin();
		}

		this.dragging = Boolean.valueOf(false);
	}

	/**
	 * Acts only when the view is currently dropped on the given id. It ends the drag, sends the
	 * view home and removes that id from droppedUnits.
	 */
	public final void resetDrop(String id) {
		String currentTargetId = this.dropTargetId;
		if (currentTargetId == null) {
			return;
		}

		if (currentTargetId.equals(id)) {
			this.dragging = Boolean.valueOf(false);
			this.returnToOrigin();
			int idx = this.droppedUnits.indexOf(id);
			if (idx != -1) {
				this.droppedUnits.remove(idx);
			}
		}
	}

	/**
	 * Animates back to the stored transform and fires OBJECT_DRAG_RETURN once the animation ends.
	 * It then frees the target slot, clears dropTargetId and re-enables dragging if
	 * lockWhenDropped is set.
	 */
	public final void returnToOrigin() {
		this.animateTo(this.transform,
				new Runnable() {
					@Override
					public final void run() {
						StringBuilder script = new StringBuilder();
						script.append("window.core.triggerEvent('");
						script.append(DraggableView.this.proxyId);
						script.append("', 'OBJECT_DRAG_RETURN')");
						((UnitManager) DraggableView.this.manager).evaluateScript(script.toString(), null);
					}
				});
		// This cleanup runs at once and does not wait for the return animation to finish.
		String targetId = this.dropTargetId;
		if (targetId != null) {
			Element target = ((UnitManager) this.manager).getUnit(targetId);
			if (target instanceof DraggableView) {
				((DraggableView) target).occupiedBy.remove(this.proxyId);
			}

			this.dropTargetId = null;
			if (((Boolean) this.data.get("lockWhenDropped")).booleanValue()) {
				this.setDraggable(Integer.valueOf(1));
			}
		}

	}

	/**
	 * Runs a 200 ms transform animation. The listener gets the transform from before the call and
	 * writes it back at the end, so the stored transform is left as it was before the animation.
	 */
	public final void animateTo(Map destinationTransform, final Runnable onEnd) {
		Map previousTransform = this.transform;
		AnimationTrack animationTrack = super.createTransformAnimation(destinationTransform);
		if (animationTrack != null) {
			AnimationController controller = new AnimationController();
			controller.addTrack(animationTrack);
			controller.getFallbackAnimator().setDuration(200L);
			controller.end();
			DropAnimationListener listener = new DropAnimationListener(this, controller, previousTransform, onEnd);
			controller.getFallbackAnimator().addListener(listener);
			controller.start();
		} else {
			// The override below stored the destination when it declined to animate, so the
			// previous transform is put back here.
			this.transform = previousTransform;
		}
	}

	@Override
	public final AnimationTrack createTransformAnimation(Map destinationTransform) {
		if (this.isDragAllowed().booleanValue())
			return super.createTransformAnimation(destinationTransform);
		this.transform = destinationTransform;
		return null;
	}

	/**
	 * For each candidate target, adds its id to droppedUnits and fires ENTER when this view's
	 * center moves inside. It removes the id and fires EXIT when the center leaves.
	 */
	public final void refreshDropState() {
		for (String id : this.dropTargets) {
			// Each id in dropTargets must resolve to a DraggableView, or the cast fails.
			DraggableView target = (DraggableView) ((UnitManager) this.manager).getUnit(id);

			int index = this.droppedUnits.indexOf(id);
			// This view's own slot counts as room. Example: maxCount 1 and occupiedBy holding only
			// this view gives limit 2, and size 1 < 2 still passes.
			int limit = target.maxCount;
			if (target.occupiedBy.containsKey(this.proxyId)) {
				++limit;
			}

			boolean inside = false;
			boolean hasRoom = target.maxCount == -1 || target.occupiedBy.size() < limit;
			// Full or muted targets are skipped entirely, leaving droppedUnits unchanged for
			// that id and sending no exit event.
			if (hasRoom && !target.muted) {
				if (this.readyToDraw && target.readyToDraw) {
					// A view never counts as inside itself.
					if (this != target) {
						Rect ownBox = this.getBoundingBox();
						Rect targetBox = target.getBoundingBox();
						// Center of this view's box, which is the point tested against the target
						// box.
						int centerX = ownBox.width() / 2 + ownBox.left;
						int centerY = ownBox.height() / 2 + ownBox.top;
						inside = targetBox.contains(centerX, centerY);
					}

					if (inside) {
						if (index == -1) {
							StringBuilder script = new StringBuilder();
							script.append("window.core.triggerEvent('");
							script.append(this.proxyId);
							script.append("', 'OBJECT_DRAG_ENTER', ['");
							script.append(id);
							script.append("'])");
							((UnitManager) this.manager).evaluateScript(script.toString(), null);
							this.droppedUnits.add(id);
						}
						// Skips the exit branch below.
						continue;
					}
				}

				// Reached when the center is outside or either view is not ready to draw. EXIT
				// fires only if the id was previously recorded.
				if (this.readyToDraw && target.readyToDraw && index != -1) {
					StringBuilder script = new StringBuilder();
					script.append("window.core.triggerEvent('");
					script.append(this.proxyId);
					script.append("', 'OBJECT_DRAG_EXIT', ['");
					script.append(id);
					script.append("'])");
					((UnitManager) this.manager).evaluateScript(script.toString(), null);
					this.droppedUnits.remove(index);
				}
			}
		}

	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		this.onTouchEvent(event);
		return false;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// When user interaction is off, the event is left unconsumed.
		if (!getUserInteraction()) {
			return false;
		}

		if (!this.draggable) {
			return super.onTouchEvent(event);
		}

		// Stops ancestors from taking over the gesture while this view drags.
		this.getParent().requestDisallowInterceptTouchEvent(true);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE: {
				// Finger travel since touch down, e.g. raw x 500 at down and 530 now gives 30.
				PointF delta = new PointF(event.getRawX() + this.touchOffsetX, event.getRawY() + this.touchOffsetY);
				ViewParent parent = this.getParent();
				double rotation = 0.0D;
				// Sum the rotations of all ancestor views, in radians.
				for (; parent != null; parent = parent.getParent()) {
					if (parent instanceof View) {
						rotation = ((View) parent).getRotation() * Math.PI / 180.0 + rotation;
					}
				}

				double sin = Math.sin(rotation);
				double cos = Math.cos(rotation);
				float x = delta.x;
				double y = delta.y;
				// Rotates the travel by the negative total rotation into the parent's frame. At 90
				// degrees, (10, 0) becomes (0, -10).
				delta.set((float) (y * sin + x * cos), (float) (y * cos + -x * sin));

				// A zero-duration animation places the view at once.
				this.animate()
						.x(this.originX + delta.x)
						.y(this.originY + delta.y)
						.setDuration(0L)
						.start();

				this.refreshDropState();
				break;
			}
			// Release settles the drop, gives touch back to the parent and notifies a "touchup"
			// listener if one is registered.
			case MotionEvent.ACTION_UP:
				this.onDrop();
				this.getParent().requestDisallowInterceptTouchEvent(false);

				if (this.gestureListeners.containsKey("touchup")) {
					this.gestureListeners.get("touchup").onEvent(this.buildGestureEvent("touchup", event));
				}
				break;
			// Cancel settles the drop the same way but fires no "touchup".
			case MotionEvent.ACTION_CANCEL:
				this.onDrop();
				this.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			case MotionEvent.ACTION_DOWN: {
				if (this.gestureListeners.containsKey("touchdown")) {
					this.gestureListeners.get("touchdown").onEvent(this.buildGestureEvent("touchdown", event));
				}

				this.touchOffsetX = -event.getRawX();
				this.touchOffsetY = -event.getRawY();
				this.originX = this.getX();
				this.originY = this.getY();
				// data must hold a Boolean under "zIndexBoost". When it is true, the view is
				// raised above its siblings.
				if (((Boolean) this.data.get("zIndexBoost"))) {
					this.bringToFront();
					this.invalidate();
					ViewParent parent = this.getParent();
					parent.requestLayout();
					if (parent instanceof ViewGroup) {
						((ViewGroup) parent).invalidate();
					}
				}

				this.dragging = Boolean.valueOf(true);
				StringBuilder script = new StringBuilder();
				script.append("window.core.triggerEvent('");
				script.append(this.proxyId);
				script.append("', 'OBJECT_DRAG_START')");
				((UnitManager) this.manager).evaluateScript(script.toString(), null);
				break;
			}
		}

		// Every action is consumed while the view is draggable, so the whole gesture keeps coming
		// here.
		return true;
	}

	@Override
	public void setTransform(Map transform) {
		if (this.isDragAllowed()) {
			super.setTransform(transform);
		} else {
			this.transform = transform;
		}

	}

	public final Boolean isDragAllowed() {
		// False while dragging. While dropped, it is false when ignoreStatesWhenDropped is true;
		// that key is read only when dropTargetId is set.
		return !this.dragging && (this.dropTargetId == null || !((Boolean) this.data.get("ignoreStatesWhenDropped")));
	}

	public void setDraggable(Number value) {
		// Any non-zero number enables dragging.
		this.draggable = Boolean.valueOf(value.intValue() != 0);
	}

	public void setMax(Number value) {
		this.maxCount = value.intValue();
	}

	public DraggableView(Context context) {
		super(context);
		this.draggable = Boolean.valueOf(false);
		this.maxCount = -1;
	}
}
