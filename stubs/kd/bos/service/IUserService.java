// Stand-in for the host platform: the user service a filter builder uses.
package kd.bos.service;

public interface IUserService {
}
