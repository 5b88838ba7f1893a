/*
 * A call filter that counts every class as application code.
 */
package unnamed;

class AcceptAllCallFilter implements CallFilter {
    @Override
    public boolean accept(String className) {
        return true;
    }
}
