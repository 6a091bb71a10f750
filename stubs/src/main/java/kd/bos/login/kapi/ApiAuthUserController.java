/* Stand-in for the platform's own sign-in controller class; the project only names it for its logger. */
package kd.bos.login.kapi;

public class ApiAuthUserController {
}
