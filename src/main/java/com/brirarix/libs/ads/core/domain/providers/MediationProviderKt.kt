package com.brirarix.libs.ads.core.domain.providers
