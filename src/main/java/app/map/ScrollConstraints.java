package app.map;

/**
 * Lets callers check each scroll axis separately before scrolling the map.
 */
public interface ScrollConstraints {
    /**
     * Whether the map supports scrolling horizontally
     * @return whether the map supports scrolling horizontally
     */
    boolean isHorizontalScrollable();

    /**
     * Whether the map supports scrolling vertically
     * @return whether the map supports scrolling vertically
     */
    boolean isVerticalScrollable();
}
