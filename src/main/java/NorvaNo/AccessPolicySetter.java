package NorvaNo;

import rssbus.RSBException;

/**
 * Takes the access policy of an uploaded object as {@link StorageHelper#applyAccessPolicy} parses
 * it: 0 private (none given), 1 public read, 2 public read/write, 3 authenticated read, 4 bucket
 * owner read, 5 bucket owner full control.
 */
public interface AccessPolicySetter {
    /**
     * Takes one of the codes listed above; 0 means no policy was given.
     */
    void setPolicy(int policy) throws RSBException;
}
