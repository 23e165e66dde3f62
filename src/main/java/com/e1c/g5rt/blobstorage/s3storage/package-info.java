@ParametersAreNonnullByDefault
package com.e1c.g5rt.blobstorage.s3storage;

import com.e1c.annotations.ParametersAreNonnullByDefault;
