/*
 * Runs one UserMedia.getMedia request and returns the stream that its success callback stored, so
 * the result is non-null only if that callback fires before getMedia returns.
 */
package fm.icelink.webrtc;

import fm.SingleAction;

class DistributorMedia
{
    private LocalMediaStream __media;

    /**
     * Creates a new instance of the DistributorMedia class.
     */
    public DistributorMedia()
    {
    }

    public LocalMediaStream getMedia(GetMediaArgs args)
    {
        args.setOnSuccess(new SingleAction<GetMediaSuccessArgs>()
        {
            @Override
            public void invoke(GetMediaSuccessArgs args)
            {
                try
                {
                    getMediaSuccess(args);
                }
                catch (Exception e)
                {
                }
            }
        });

        UserMedia.getMedia(args);

        // A fresh instance starts with no stream, so this is null when the callback has not yet
        // run.
        return __media;
    }

    final void getMediaSuccess(GetMediaSuccessArgs args)
    {
        __media = args.getLocalStream();
    }
}
