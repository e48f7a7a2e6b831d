/*
 * Empty class with no fields or methods.
 */
package com.fennovik.kjdp.core.bex.mybatis;

public class IMapper {

}
