// Stand-in for JBuilder 2's add-in API (also hosting JDeveloper add-ins): a plain
// borland.jbuilder.addin.Context: a place in a browser (the project root or a node).
package borland.jbuilder.addin;

public class Context {
    Node node;

    public Context(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
