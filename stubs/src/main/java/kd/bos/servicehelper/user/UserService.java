// Stand-in for the host platform's user service, handed to the filter builder.
package kd.bos.servicehelper.user;

public class UserService {
}
