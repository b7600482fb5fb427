/*
 * Abstract base for game elements such as Skill, exposing name, description, kind, indexed
 * properties, cost level and index.
 */
package game;

public abstract class Element {
    public int level = 1;

    public abstract String getName();

    public abstract String getDescription();

    public abstract int getKind();

    public abstract short getProperty(int i, int k);

    public abstract byte getCostLevel();

    public abstract int getIndex();

}
