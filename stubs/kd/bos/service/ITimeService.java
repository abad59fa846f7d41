// Stand-in for the host platform: the time service a filter builder uses.
package kd.bos.service;

public interface ITimeService {
}
