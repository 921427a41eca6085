package com.veltevio.spirit.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import com.veltevio.spirit.content.ProviderResolver;
import com.veltevio.spirit.content.UriMapper;
import com.veltevio.spirit.text.StringCodec;

/**
 * Forwards every call to the provider that is resolved for the mapped Uri.
 */
public class ForwardingProvider extends ContentProvider {
    public ForwardingProvider() {
    }

    private Uri resolveUri(String proxyAuthority, Uri srcUri) {
        return UriMapper.map(srcUri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (RuntimeState.disabled)
            return null;
        try {
            ContentProvider cp = ProviderResolver.acquire(getContext(), resolveUri(StringCodec.decode(""), uri));

            return cp.query(resolveUri(StringCodec.decode(""), uri), projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {

        }
        return new MatrixCursor(new String[]{});
    }

    @Override
    public String getType(Uri uri) {
        if (!RuntimeState.disabled) {
            final Uri redirectedUri = resolveUri(StringCodec.decode(""), uri);
            try {
                ContentProvider cp = ProviderResolver.acquire(getContext(), redirectedUri);
                return cp.getType(redirectedUri);
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (RuntimeState.disabled)
            return uri;
        final Uri redirectedUri = resolveUri(StringCodec.decode(""), uri);
        try {
            ContentProvider cp = ProviderResolver.acquire(getContext(), redirectedUri);
            return cp.insert(redirectedUri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (!RuntimeState.disabled) {
            Uri redirectedUri = resolveUri(StringCodec.decode(""), uri);
            try {
                ContentProvider cp = ProviderResolver.acquire(getContext(), redirectedUri);
                return cp.bulkInsert(redirectedUri, values);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!RuntimeState.disabled) {
            final Uri redirectedUri = resolveUri(StringCodec.decode(""), uri);
            try {
                ContentProvider cp = ProviderResolver.acquire(getContext(), redirectedUri);
                return cp.delete(redirectedUri, selection, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!RuntimeState.disabled) {
            Uri redirectedUri = resolveUri(StringCodec.decode(""), uri);
            try {
                ContentProvider cp = ProviderResolver.acquire(getContext(), redirectedUri);
                return cp.update(redirectedUri, values, selection, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        final Uri redirectedUri = resolveUri(StringCodec.decode(""), uri);
        try {
            ContentProvider cp = ProviderResolver.acquire(getContext(), redirectedUri);
            return cp.openAssetFile(redirectedUri, mode);
        } catch (Throwable e) {

        }
        return null;
    }

    @TargetApi(19)
    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, String mode, CancellationSignal signal) {
        Uri redirectedUri = resolveUri(StringCodec.decode(""), uri);
        try {
            ContentProvider cp = ProviderResolver.acquire(getContext(), redirectedUri);
            return cp.openAssetFile(redirectedUri, mode, signal);
        } catch (Throwable e) {
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        final Uri redirectedUri = resolveUri(StringCodec.decode(""), uri);

        try {
            ContentProvider cp = ProviderResolver.acquire(getContext(), redirectedUri);
            return cp.openFile(redirectedUri, mode);
        } catch (Exception e) {

        }
        return null;
    }

    @TargetApi(19)
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) {
        final Uri redirectedUri = resolveUri(StringCodec.decode(""), uri);
        try {
            ContentProvider cp = ProviderResolver.acquire(getContext(), redirectedUri);
            return cp.openFile(redirectedUri, mode, signal);
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return super.call(method, arg, extras);
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
