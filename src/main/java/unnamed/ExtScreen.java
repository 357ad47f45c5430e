/*
 * Final BaseScreen whose refresh only calls the inherited refresh.
 */
package unnamed;

public final class ExtScreen extends BaseScreen {

    public final void refresh() {
        super.refresh();
    }
}
