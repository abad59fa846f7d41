// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

public class EntryGrid extends Control {
}
