package com.ixvefen.task;

import java.io.Serializable;

/**
 * For Http requests.
 */
public interface HttpCommand<T extends Serializable> extends Serializable {

    /**
     * Command execution method.
     *
     * @return result DTO object
     */
    public T execute();

}
