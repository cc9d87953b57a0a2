/**
 * Told by an ItemGrid when a confirm key chooses one of its items.
 */
public interface ItemListener {
    void onMenuEvent(Object grid, int key, int index);
}
