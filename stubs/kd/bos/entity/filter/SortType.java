// Stand-in for the host platform: the direction of a sort.
package kd.bos.entity.filter;

public enum SortType {
    ASC, DESC
}
