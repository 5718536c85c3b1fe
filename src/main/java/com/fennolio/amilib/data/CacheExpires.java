package com.fennolio.amilib.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How long a class's cached data stays valid; read by DataManagerService.GetCacheExpires.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CacheExpires {

	int minutesTillExpiration();
}
