package com.sweetzpot.stravazpot;

/** The kinds of activity Strava records (its "type" text). */
public enum ActivityType {
    Ride, Run, Swim, Hike, Walk, AlpineSki, BackcountrySki, Canoeing, Crossfit, EBikeRide, Elliptical,
    IceSkate, InlineSkate, Kayaking, Kitesurf, NordicSki, RockClimbing, RollerSki, Rowing, Snowboard,
    Snowshoe, StairStepper, StandUpPaddling, Surfing, VirtualRide, WeightTraining, Windsurf, Wheelchair,
    Workout, Yoga
}
