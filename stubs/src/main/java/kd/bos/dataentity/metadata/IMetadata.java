// Stand-in for the platform interface kd.bos.dataentity.metadata.IMetadata: a named metadata element.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
