package com.telbenex.im.core.network
